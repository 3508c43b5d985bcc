/*
 * Holds one generated elliptic-curve key pair for a call and derives a CallMediaKey from it by key
 * agreement followed by HKDF-SHA256. The HKDF input is bound to the call id, both device addresses
 * and both public keys. Every public method is synchronized on the instance. Closing drops the
 * pair, so later use fails in activeKeyPair. Intermediate secrets and the serialized local public
 * key are zeroed in nested finally blocks.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey

internal class CallMediaEphemeralKeyPair private constructor(
    private var keyPair: ECKeyPair?,
) : AutoCloseable {
    private var closed = false

    @Synchronized
    fun publicKeyBytes(): ByteArray {
        val current = activeKeyPair()
        return current.publicKey.serialize()
    }

    @Synchronized
    fun derive(
        callId: String,
        role: CallMediaKeyRole,
        localAddress: MessagingDeviceAddress,
        remoteAddress: MessagingDeviceAddress,
        remotePublicKeyBytes: ByteArray,
    ): CallMediaKey {
        val current = activeKeyPair()
        // Endpoints on the same account are rejected before any key parsing, so this never agrees
        // a media key between two devices of one account.
        require(localAddress.accountId != remoteAddress.accountId) {
            "Media key agreement cannot use same-account endpoints"
        }
        // Only 33-byte input is accepted, the same length as the serialized key that
        // publicKeyBytes hands out.
        require(remotePublicKeyBytes.size == 33) {
            "Remote media ephemeral public key length is invalid"
        }
        val localPublic = current.publicKey.serialize()
        val remotePublic = ECPublicKey(remotePublicKeyBytes)
        try {
            val canonicalRemote = remotePublic.serialize()
            // Re-serializing and comparing rejects any input that parses but differs from its
            // canonical encoding. This makes both peers feed identical bytes into the HKDF info.
            require(canonicalRemote.contentEquals(remotePublicKeyBytes)) {
                "Remote media ephemeral public key is not canonical"
            }
            val callerAddress: MessagingDeviceAddress
            val responderAddress: MessagingDeviceAddress
            val callerPublic: ByteArray
            val responderPublic: ByteArray
            // Ordering the values by role instead of local versus remote makes both peers build
            // the same salt and info. The caller's address and key always come first, whichever
            // end runs this.
            when (role) {
                CallMediaKeyRole.CALLER -> {
                    callerAddress = localAddress
                    responderAddress = remoteAddress
                    callerPublic = localPublic
                    responderPublic = canonicalRemote
                }
                CallMediaKeyRole.RESPONDER -> {
                    callerAddress = remoteAddress
                    responderAddress = localAddress
                    callerPublic = canonicalRemote
                    responderPublic = localPublic
                }
            }
            val shared = current.privateKey.calculateAgreement(remotePublic)
            try {
                val salt = hkdfSalt(callId = callId)
                val info = hkdfInfo(
                    callId = callId,
                    caller = callerAddress,
                    responder = responderAddress,
                    callerPublic = callerPublic,
                    responderPublic = responderPublic,
                )
                try {
                    val derived = hkdfSha256(
                        inputKeyMaterial = shared,
                        salt = salt,
                        info = info,
                        outputBytes = CallMediaKey.KEY_BYTES,
                    )
                    try {
                        // fromDerivedBytes copies its input, so zeroing derived afterwards leaves
                        // the returned key intact.
                        return CallMediaKey.fromDerivedBytes(derived)
                    } finally {
                        derived.fill(0)
                    }
                } finally {
                    salt.fill(0)
                    info.fill(0)
                }
            } finally {
                shared.fill(0)
            }
        } finally {
            localPublic.fill(0)
        }
    }

    @Synchronized
    override fun close() {
        if (!closed) {
            // After this, every publicKeyBytes or derive call throws IllegalStateException through
            // activeKeyPair. A repeated close does nothing.
            keyPair = null
            closed = true
        }
    }

    private fun activeKeyPair(): ECKeyPair {
        check(!closed) { "Media ephemeral key pair is closed" }
        return keyPair ?: error("Media ephemeral key pair is unavailable")
    }

    companion object {
        fun generate(): CallMediaEphemeralKeyPair =
            CallMediaEphemeralKeyPair(ECKeyPair.generate())
    }
}
