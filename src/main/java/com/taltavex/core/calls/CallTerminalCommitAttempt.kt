package com.taltavex.core.calls

/**
 * Pairs a terminal scope with the in-process owner that may commit it.
 */
class CallTerminalCommitAttempt internal constructor(
    internal val scope: CallTerminalScope,
    internal val owner: Any,
)
