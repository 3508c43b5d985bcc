/*
 * Reports FrameCryptor backend activation as a single Ready state or a Failed value carrying a
 * code and retryable flag.
 */
package com.taltavex.core.calls

/** Explicit backend activation outcome. */
sealed interface FrameCryptorBackendActivationResult {
    data object Ready : FrameCryptorBackendActivationResult

    data class Failed(val code: String, val retryable: Boolean) : FrameCryptorBackendActivationResult {
        init {
            require(code.isNotBlank() && code.length <= 128) { "Invalid FrameCryptor backend code" }
        }
    }
}
