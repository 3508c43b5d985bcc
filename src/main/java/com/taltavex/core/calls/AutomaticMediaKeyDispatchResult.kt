/*
 * Outcome of an automatic media-key dispatch: sent, or failed with a retry flag and a non-blank
 * code of at most 128 characters.
 */
package com.taltavex.core.calls

sealed interface AutomaticMediaKeyDispatchResult {
    data object Sent : AutomaticMediaKeyDispatchResult
    data class Failed(
        val code: String,
        val retryable: Boolean,
    ) : AutomaticMediaKeyDispatchResult {
        init {
            require(code.isNotBlank() && code.length <= 128) { "Invalid media-key dispatch code" }
        }
    }
}
