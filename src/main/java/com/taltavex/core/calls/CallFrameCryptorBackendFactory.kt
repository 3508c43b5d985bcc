/*
 * Builds one frame cryptor backend per call id and peer, and may throw NoSuchAlgorithmException.
 */
package com.taltavex.core.calls

import java.security.NoSuchAlgorithmException

fun interface CallFrameCryptorBackendFactory {
    @Throws(NoSuchAlgorithmException::class)
    fun create(callId: CallId, peerAccountId: String): CallFrameCryptorBackend
}
