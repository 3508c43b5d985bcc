/*
 * Wraps libsignal session setup and 1-to-1 message encryption for one local device, with every
 * call sharing one SignalProtocolStore. establishSession writes a session into that store from a
 * pre-key bundle, and encrypt and decrypt then read and advance the stored session through
 * SessionCipher. Setup and decryption failures are turned into result values instead of being
 * thrown, while encrypt throws on bad input. Identity digests are lowercase SHA-256 hex strings of
 * serialized public identity keys.
 */
package com.taltavex.core.protocol

import java.security.MessageDigest

import org.signal.libsignal.protocol.DuplicateMessageException
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.UntrustedIdentityException
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.SignalProtocolStore

/**
 * libsignal-backed 1-to-1 protocol engine.
 */
internal class LibSignalOneToOneProtocol(
    private val store: SignalProtocolStore,
    private val localAddress: MessagingDeviceAddress,
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() }
) {
    fun establishSession(
        remoteAddress: MessagingDeviceAddress,
        bundle: SerializedSignalPreKeyBundle
    ): SessionEstablishmentResult = try {
        // This check runs before the store is touched, so a bundle for another device id returns
        // Rejected("IllegalArgumentException") and creates no session.
        require(bundle.deviceId == remoteAddress.deviceId) {
            "Pre-key bundle device mismatch"
        }
        SessionBuilder(
            store,
            remoteAddress.toSignalAddress()
        ).process(bundle.toLibSignal())
        SessionEstablishmentResult.Ready
    } catch (_: UntrustedIdentityException) {
        // A remote identity key that differs from the one the store trusts is reported as
        // IdentityChanged, because this catch comes before the generic one.
        SessionEstablishmentResult.IdentityChanged
    } catch (error: Exception) {
        SessionEstablishmentResult.Rejected(error::class.java.simpleName)
    }

    fun encrypt(
        messageId: String,
        recipient: MessagingDeviceAddress,
        plaintext: ByteArray,
        protocolVersion: String = "RAVEN_SIGNAL_PQXDH_V1",
        createdAtEpochMillis: Long = nowEpochMillis()
    ): EncryptedDeviceEnvelope {
        require(messageId.isNotBlank()) { "Logical message id must not be blank" }
        // Ids of 1 to 256 characters pass, while an id of only spaces already fails the blank
        // check.
        require(messageId.length <= 256) { "Logical message id is too long" }
        require(plaintext.isNotEmpty()) { "Plaintext must not be empty" }
        // Only the two listed version strings are accepted, and any other throws before the
        // session is used.
        require(protocolVersion in setOf("RAVEN_SIGNAL_PQXDH_V1", "RAVEN_SIGNAL_PQXDH_V2")) { "Failed requirement." }
        // For V2, decode throws on an invalid frame, so nothing is encrypted and the session is
        // left unchanged. The decoded frame is closed at once because only the check matters.
        if (protocolVersion == "RAVEN_SIGNAL_PQXDH_V2") {
            // Validate the V2 frame against a placeholder envelope before encrypting.
            EphemeralMessageFrameCodec.decode(
                plaintext,
                EncryptedDeviceEnvelope(
                    protocolVersion = protocolVersion,
                    messageId = messageId,
                    sender = localAddress,
                    recipient = recipient,
                    ciphertextKind = SignalCiphertextKind.SIGNAL,
                    ciphertext = byteArrayOf(1),
                    createdAtEpochMillis = createdAtEpochMillis
                )
            ).close()
        } else {
            // V2 content cannot skip frame validation by being sent under the V1 label.
            require(!EphemeralMessageFrameCodec.hasInnerV2Magic(plaintext)) {
                "V2 content cannot use a V1 envelope"
            }
        }
        val ciphertext = SessionCipher(
            store,
            recipient.toSignalAddress()
        ).encrypt(plaintext)
        return EncryptedDeviceEnvelope(
            protocolVersion = protocolVersion,
            messageId = messageId,
            sender = localAddress,
            recipient = recipient,
            ciphertextKind = when (ciphertext.type) {
                // The kind recorded here later picks the parser in decrypt.
                CiphertextMessage.WHISPER_TYPE -> SignalCiphertextKind.SIGNAL
                CiphertextMessage.PREKEY_TYPE -> SignalCiphertextKind.PRE_KEY
                else -> error("Unsupported libsignal ciphertext type: ${ciphertext.type}")
            },
            ciphertext = ciphertext.serialize(),
            createdAtEpochMillis = createdAtEpochMillis
        )
    }

    fun decrypt(envelope: EncryptedDeviceEnvelope): MessageDecryptionResult {
        // These checks return before the store is read, so a misaddressed or empty envelope leaves
        // session state untouched.
        if (envelope.protocolVersion !in setOf("RAVEN_SIGNAL_PQXDH_V1", "RAVEN_SIGNAL_PQXDH_V2")) return MessageDecryptionResult.UnsupportedProtocol
        if (envelope.recipient != localAddress) return MessageDecryptionResult.WrongRecipient
        if (envelope.ciphertext.isEmpty()) return MessageDecryptionResult.MalformedCiphertext("EMPTY_CIPHERTEXT")
        val cipher = SessionCipher(
            store,
            envelope.sender.toSignalAddress()
        )
        return try {
            val plaintext = when (envelope.ciphertextKind) {
                SignalCiphertextKind.PRE_KEY -> cipher.decrypt(PreKeySignalMessage(envelope.ciphertext))
                SignalCiphertextKind.SIGNAL -> cipher.decrypt(SignalMessage(envelope.ciphertext))
            }
            // libsignal has already stored the updated session at this point, so a frame failure
            // still consumes the message.
            try {
                if (envelope.protocolVersion == "RAVEN_SIGNAL_PQXDH_V2") {
                    EphemeralMessageFrameCodec.decode(plaintext, envelope).close()
                } else {
                    require(!EphemeralMessageFrameCodec.hasInnerV2Magic(plaintext)) {
                        "V2 content was relabelled V1"
                    }
                }
                MessageDecryptionResult.Plaintext(plaintext)
            } catch (_: Exception) {
                // Wipe the rejected plaintext before reporting the failure.
                plaintext.fill(0)
                MessageDecryptionResult.MalformedCiphertext("EPHEMERAL_FRAME_INVALID")
            }
        } catch (_: DuplicateMessageException) {
            // The specific catches must stay ahead of the generic Exception catch, or a replay
            // would be reported as malformed.
            MessageDecryptionResult.ReplayRejected
        } catch (_: UntrustedIdentityException) {
            MessageDecryptionResult.IdentityChanged
        } catch (error: Exception) {
            // Only the exception class name is reported, for example InvalidMessageException, not
            // its message.
            MessageDecryptionResult.MalformedCiphertext(error::class.java.simpleName)
        }
    }


    // Throws IllegalStateException when the store has no identity for the address.
    internal fun authenticatedSender(address: MessagingDeviceAddress): AuthenticatedSignalSender =
        AuthenticatedSignalSender(
            address = address,
            identityKeySha256 = remoteSignalIdentitySha256(address)
                ?: error("Authenticated Signal identity is unavailable")
        )

    // Returns null when no identity is stored for the address.
    fun remoteSignalIdentitySha256(address: MessagingDeviceAddress): String? =
        store.getIdentity(address.toSignalAddress())?.serialize()?.identityHash()

    fun localSignalIdentitySha256(): String = store.identityKeyPair.publicKey.serialize().identityHash()

    private fun ByteArray.identityHash(): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(this)
        // Each byte is masked to 0..255, so -1 prints as ff, and a 32-byte digest gives 64 hex
        // characters.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
