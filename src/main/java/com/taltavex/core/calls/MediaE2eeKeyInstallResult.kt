/*
 * Reports a media key install as ready, or as failed with a code and a retry flag.
 */
package com.taltavex.core.calls

sealed interface MediaE2eeKeyInstallResult {
    data object Ready : MediaE2eeKeyInstallResult

    data class Failed(
        val code: String,
        val retryable: Boolean
    ) : MediaE2eeKeyInstallResult {
        init {
            // Blank codes, or codes over 128 characters, throw IllegalArgumentException.
            require(code.isNotBlank() && code.length <= 128) {
                "Invalid media E2EE key-install code"
            }
        }
    }
}
