package com.taltavex.app

/**
 * Runs the peer security refresh from a coroutine.
 */
internal suspend fun launchPeerRefresh(
    selectedPeerAccountId: String,
    runtime: RavenRuntime,
    peerSecurityLoading: androidx.compose.runtime.MutableState<Boolean>,
    peerVerificationChallenge: androidx.compose.runtime.MutableState<com.taltavex.core.messaging.PeerVerificationChallenge?>,
    peerSecurityErrorCode: androidx.compose.runtime.MutableState<String?>
) = peerSecurityRouteRefresh(
    selectedPeerAccountId,
    runtime,
    peerSecurityLoading,
    peerVerificationChallenge,
    peerSecurityErrorCode
)
