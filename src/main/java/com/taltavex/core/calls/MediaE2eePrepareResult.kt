/*
 * Reports media preparation as ready, or as failed with an unchecked code and a retry flag.
 */
package com.taltavex.core.calls

sealed interface MediaE2eePrepareResult {
    data object Ready : MediaE2eePrepareResult

    data class Failed(
        val code: String,
        val retryable: Boolean
    ) : MediaE2eePrepareResult
}
