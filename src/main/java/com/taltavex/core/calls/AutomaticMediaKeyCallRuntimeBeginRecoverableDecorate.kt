package com.taltavex.core.calls

/**
 * Accepts are wrapped by the recoverable-answer decoration, keyed by both binding and token.
 */
private suspend fun AutomaticMediaKeyCallRuntime.decorateRecoverableAccept(
    lower: PreparedCallOperation<IncomingCallLocalControlResult>,
    binding: AutomaticMediaKeyCallRuntime.PreparationBinding,
    token: AutomaticMediaKeyCallRuntime.LiveToken,
): PreparedCallOperation<IncomingCallLocalControlResult> = decorateRecoverableAnswerLocked(
    lower = lower,
    binding = binding,
    token = token,
)
