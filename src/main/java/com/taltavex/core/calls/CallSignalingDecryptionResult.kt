/*
 * Lists the outcomes of decrypting one call signal. Only Accepted carries a frame; the rejections
 * cover replay, validation with a reason, and security or malformed input with a string code.
 */
package com.taltavex.core.calls

sealed interface CallSignalingDecryptionResult {
    data class Accepted(
        val frame: CallSignalingFrame
    ) : CallSignalingDecryptionResult

    data object SignalReplayRejected : CallSignalingDecryptionResult

    data class ValidationRejected(
        val reason: CallSignalRejection
    ) : CallSignalingDecryptionResult

    data class SecurityRejected(
        val code: String
    ) : CallSignalingDecryptionResult

    data class Malformed(
        val code: String
    ) : CallSignalingDecryptionResult
}
