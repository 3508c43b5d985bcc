package com.taltavex.core.calls

/**
 * Tracks the lower accept operation under the token carried by the binding.
 */
private suspend fun AutomaticMediaKeyCallRuntime.trackAcceptedLocked(
    lower: PreparedCallOperation<IncomingCallLocalControlResult>,
    binding: AutomaticMediaKeyCallRuntime.PreparationBinding,
): PreparedCallOperation<IncomingCallLocalControlResult> = trackedLocked(binding.token, lower)
