package com.taltavex.feature.securitycenter

/**
 * The peer whose devices the verification form checks, and the directory revision its device list
 * was read at (null when unknown).
 */
data class PeerVerificationFormState(
    val peerAccountId: String,
    val directoryRevision: String?,
)
