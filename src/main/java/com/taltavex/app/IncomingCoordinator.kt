/*
 * Suspend function that reports a peer, given as a string, to verification as having a changed
 * signal identity.
 */
package com.taltavex.app

import com.taltavex.core.messaging.PeerVerificationService

internal class IncomingCoordinator(
    private val verificationService: PeerVerificationService,
) : suspend (String) -> Unit {
    override suspend fun invoke(peer: String) {
        verificationService.reportSignalIdentityChanged(peer)
    }
}
