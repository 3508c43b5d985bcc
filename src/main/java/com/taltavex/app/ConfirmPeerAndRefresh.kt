/*
 * Writes its progress and outcome into Compose state holders the caller also reads, so the UI sees
 * busy, error and challenge changes while the confirmation runs.
 */
package com.taltavex.app

import com.taltavex.core.messaging.PeerVerificationConfirmationResult
import java.util.concurrent.CancellationException

/**
 * Confirms the peer's Safety Code with the runtime and refreshes the peer security state after a
 * successful verification. Rejections and pending retries surface their error code; the busy flag
 * is cleared on every path.
 */
internal suspend fun confirmPeerAndRefresh(
    runtime: RavenRuntime,
    peerAccountId: String,
    confirmedSafetyCode: List<String>,
    peerSecurityBusy: androidx.compose.runtime.MutableState<Boolean>,
    peerSecurityErrorCode: androidx.compose.runtime.MutableState<String?>,
    peerVerificationChallenge: androidx.compose.runtime.MutableState<com.taltavex.core.messaging.PeerVerificationChallenge?>,
    selectedPeerAccountId: String,
    peerSecurityLoading: androidx.compose.runtime.MutableState<Boolean>
) {
    peerSecurityBusy.value = true
    // Clearing the previous code here keeps a stale error from showing beside a new attempt.
    peerSecurityErrorCode.value = null
    try {
        when (val result = runtime.confirmPeerVerification(peerAccountId, confirmedSafetyCode)) {
            is PeerVerificationConfirmationResult.Verified -> {
                // The answered challenge is discarded before the refresh runs; the refresh
                // receives the same state holders and may set them again.
                peerVerificationChallenge.value = null
                peerSecurityErrorCode.value = null
                peerSecurityRouteRefresh(
                    selectedPeerAccountId,
                    runtime,
                    peerSecurityLoading,
                    peerVerificationChallenge,
                    peerSecurityErrorCode
                )
            }
            is PeerVerificationConfirmationResult.Rejected -> peerSecurityErrorCode.value = result.code
            is PeerVerificationConfirmationResult.RetryPending -> peerSecurityErrorCode.value = result.code
        }
    } catch (error: CancellationException) {
        // Rethrowing cancellation lets the coroutine stop instead of reporting a failed
        // confirmation.
        throw error
    } catch (_: Exception) {
        // Any other exception, including one thrown by the refresh, becomes this fixed code.
        peerSecurityErrorCode.value = "VERIFICATION_CONFIRM_FAILED"
    } finally {
        // This also runs when cancellation is rethrown.
        peerSecurityBusy.value = false
    }
}
