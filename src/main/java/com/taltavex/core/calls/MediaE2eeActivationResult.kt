package com.taltavex.core.calls

/**
 * Outcome of turning media encryption on once the transport is connected.
 */
sealed interface MediaE2eeActivationResult {
    data object Ready : MediaE2eeActivationResult

    data class Failed(val code: String) : MediaE2eeActivationResult
}
