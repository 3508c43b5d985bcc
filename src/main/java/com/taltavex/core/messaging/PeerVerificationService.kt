/*
 * Suspending peer verification API keyed by peer account id: prepare a challenge, confirm scanned
 * QR payloads, reconcile trust, and report identity changes.
 */
package com.taltavex.core.messaging

interface PeerVerificationService {
    suspend fun prepare(peerAccountId: String): PeerVerificationPreparationResult

    suspend fun confirm(
        peerAccountId: String,
        scannedQrPayloads: List<String>
    ): PeerVerificationConfirmationResult

    suspend fun reconcile(peerAccountId: String): PeerVerificationTrustResult

    suspend fun reportSignalIdentityChanged(peerAccountId: String): PeerVerificationTrustResult
}
