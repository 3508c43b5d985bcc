package com.taltavex.core.calls

/**
 * Remote answers are tracked under the binding's token, the same as accepts.
 */
private suspend fun AutomaticMediaKeyCallRuntime.trackRemoteAnswerLocked(
    lower: PreparedCallOperation<CallCoordinatorEventResult>,
    binding: AutomaticMediaKeyCallRuntime.PreparationBinding,
): PreparedCallOperation<CallCoordinatorEventResult> = trackedLocked(
    token = binding.token,
    operation = lower,
)
