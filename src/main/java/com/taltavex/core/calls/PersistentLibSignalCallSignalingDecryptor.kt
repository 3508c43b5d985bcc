/*
 * Turns an inbound opaque call signal into a checked call-signaling frame or a typed rejection.
 * decryptAndFinalize checks the outer recipient and decodes the versioned outer container. It then
 * builds a device envelope and, inside one store transaction, has libsignal decrypt it. The inner
 * frame is decoded, its sender and recipient must match the outer ones, and the validator checks
 * it against the current clock. Decode, decryption, clock and validation failures map to
 * Malformed, SecurityRejected or ValidationRejected results, and ciphertext and plaintext buffers
 * are zeroed once used.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.IncomingOpaqueCallSignal
import com.taltavex.core.protocol.EncryptedDeviceEnvelope
import com.taltavex.core.protocol.LibSignalOneToOneProtocol
import com.taltavex.core.protocol.MessageDecryptionResult
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.PersistentSignalProtocolStore
import com.taltavex.core.protocol.ProtocolStateBackend

/** Decrypts inbound opaque call-signaling frames through libsignal with strict inner binding. */
class PersistentLibSignalCallSignalingDecryptor(
    backend: ProtocolStateBackend,
    private val localAddress: MessagingDeviceAddress,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
    replayLedger: CallSignalReplayLedger = createPersistentCallSignalReplayLedger(backend),
    sequenceLedger: CallSignalSequenceLedger =
        createPersistentCallSignalSequenceLedger(backend),
) {
    /**
     * Exposes the backend that the store wraps, for callers inside this module.
     */
    internal val stateBackend: ProtocolStateBackend = backend
    /**
     * The protocol and the transaction in decryptAndFinalize use this one store instance, so the
     * session state read and written by decryption belongs to the transaction that wraps the
     * finalizer.
     */
    private val store = PersistentSignalProtocolStore(backend)
    private val protocol =
        LibSignalOneToOneProtocol(
            store = store,
            localAddress = localAddress,
            nowEpochMillis = nowEpochMillis,
        )
    /**
     * Validator applies local-address, replay and sequence checks to a decoded frame; ledger
     * corruption and capacity exceptions caught in decryptInsideTransaction become
     * SecurityRejected codes.
     */
    private val validator =
        CallSignalValidator(
            localAddress = localAddress,
            replayLedger = replayLedger,
            sequenceLedger = sequenceLedger,
        )

    internal val boundLocalAddress: MessagingDeviceAddress
        get() = localAddress

    /**
     * Yields the clock reading only when it is positive; a throwing clock or a reading of 0 or
     * less gives null, so callers can tell that the clock is unusable.
     */
    internal fun currentTimeForInbox(): Long? =
        try {
            nowEpochMillis().takeIf { it > 0L }
        } catch (_: Exception) {
            null
        }

    /** Decrypts and validates without committing call effects. */
    fun decrypt(incoming: IncomingOpaqueCallSignal): CallSignalingDecryptionResult =
        decryptAndFinalize(incoming) { it }

    /**
     * Runs decryption and validation inside one store transaction. [finalizeResult] runs in the
     * same transaction and its value is returned.
     */
    fun <T> decryptAndFinalize(
        incoming: IncomingOpaqueCallSignal,
        finalizeResult: (CallSignalingDecryptionResult) -> T,
    ): T {
        // The outer recipient is checked before any parsing or store access, so a misaddressed
        // signal never reaches session state.
        if (incoming.recipient != localAddress) {
            return finalizeResult(
                CallSignalingDecryptionResult.SecurityRejected(
                    "CALL_SIGNAL_WRONG_OUTER_RECIPIENT",
                ),
            )
        }
        // The copy is wiped in the finally below whether or not decoding succeeds.
        val outerBytes = incoming.ciphertextCopy()
        val outer =
            try {
                RavenCallSignalCiphertextV1.decode(outerBytes)
            } catch (_: Exception) {
                return finalizeResult(
                    CallSignalingDecryptionResult.Malformed("MALFORMED_CALL_SIGNAL_CIPHERTEXT"),
                )
            } finally {
                outerBytes.fill(0)
            }
        // The envelope reuses the server envelope id as its message id and the server accept time
        // as its creation time, and always carries the companion protocol label.
        val envelope =
            EncryptedDeviceEnvelope(
                protocolVersion = SIGNAL_CALL_PROTOCOL,
                messageId = incoming.serverEnvelopeId,
                sender = incoming.sender,
                recipient = incoming.recipient,
                ciphertextKind = outer.kind,
                ciphertext = outer.ciphertextCopy(),
                createdAtEpochMillis = incoming.acceptedAtEpochMillis,
            )
        // The finally runs after the transaction returns or throws, zeroing the envelope
        // ciphertext and closing the outer container in both cases.
        return try {
            store.transaction {
                // The finalizer runs inside the transaction, so whatever the caller records from
                // the result is part of the same transaction as the decryption's session updates.
                finalizeResult(decryptInsideTransaction(incoming, envelope))
            }
        } finally {
            envelope.ciphertext.fill(0)
            outer.close()
        }
    }

    private fun decryptInsideTransaction(
        incoming: IncomingOpaqueCallSignal,
        envelope: EncryptedDeviceEnvelope,
    ): CallSignalingDecryptionResult {
        val decrypted =
            try {
                // Any exception from libsignal counts as Malformed, not as a security rejection.
                protocol.decrypt(envelope)
            } catch (_: Exception) {
                return CallSignalingDecryptionResult.Malformed("CALL_SIGNAL_DECRYPTION_FAILED")
            }
        return when (decrypted) {
            is MessageDecryptionResult.Plaintext -> {
                val inner = decrypted.bytes
                // This try covers decoding, binding checks, the clock read and validation, so the
                // finally zeroes the plaintext on every exit, early returns included.
                try {
                    val frame =
                        try {
                            RavenCallSignalingV1.decode(inner)
                        } catch (_: Exception) {
                            return CallSignalingDecryptionResult.Malformed(
                                "MALFORMED_INNER_CALL_SIGNAL",
                            )
                        }
                    // The inner addresses come from the decrypted payload and must equal the
                    // server-supplied routing, so a frame cannot be accepted under a different
                    // sender or recipient than the one it names.
                    if (frame.sender != incoming.sender) {
                        return CallSignalingDecryptionResult.SecurityRejected(
                            "CALL_SIGNAL_INNER_SENDER_MISMATCH",
                        )
                    }
                    if (frame.recipient != incoming.recipient) {
                        return CallSignalingDecryptionResult.SecurityRejected(
                            "CALL_SIGNAL_INNER_RECIPIENT_MISMATCH",
                        )
                    }
                    // A throwing clock or a reading of 0 or less stops validation with
                    // INVALID_CALL_CLOCK, before any ledger is consulted.
                    val now =
                        try {
                            nowEpochMillis()
                        } catch (_: Exception) {
                            return CallSignalingDecryptionResult.Malformed("INVALID_CALL_CLOCK")
                        }
                    if (now <= 0L) {
                        return CallSignalingDecryptionResult.Malformed("INVALID_CALL_CLOCK")
                    }
                    // An Accepted verdict returns the frame; a Rejected verdict passes its reason
                    // on as ValidationRejected.
                    when (val validation = validator.validate(frame, now)) {
                        CallSignalValidationResult.Accepted ->
                            CallSignalingDecryptionResult.Accepted(frame)
                        is CallSignalValidationResult.Rejected ->
                            CallSignalingDecryptionResult.ValidationRejected(validation.reason)
                    }
                } catch (_: CallSignalReplayStateCorruptionException) {
                    CallSignalingDecryptionResult.SecurityRejected("CALL_SIGNAL_REPLAY_STATE_CORRUPT")
                } catch (_: CallSignalReplayCapacityException) {
                    CallSignalingDecryptionResult.SecurityRejected(
                        "CALL_SIGNAL_REPLAY_CAPACITY_EXHAUSTED",
                    )
                } catch (_: CallSignalSequenceStateCorruptionException) {
                    CallSignalingDecryptionResult.SecurityRejected(
                        "CALL_SIGNAL_SEQUENCE_STATE_CORRUPT",
                    )
                } catch (_: CallSignalSequenceCapacityException) {
                    CallSignalingDecryptionResult.SecurityRejected(
                        "CALL_SIGNAL_SEQUENCE_CAPACITY_EXHAUSTED",
                    )
                } catch (_: Exception) {
                    // Any other exception during decode or validation is reported as a generic
                    // validation failure.
                    CallSignalingDecryptionResult.Malformed("CALL_SIGNAL_VALIDATION_FAILED")
                } finally {
                    inner.fill(0)
                }
            }
            // A libsignal replay keeps its own result type; identity change and wrong recipient
            // are security rejections, and an unsupported protocol or bad ciphertext counts as
            // Malformed.
            MessageDecryptionResult.ReplayRejected ->
                CallSignalingDecryptionResult.SignalReplayRejected
            MessageDecryptionResult.IdentityChanged ->
                CallSignalingDecryptionResult.SecurityRejected("CALL_SIGNAL_IDENTITY_CHANGED")
            MessageDecryptionResult.WrongRecipient ->
                CallSignalingDecryptionResult.SecurityRejected("CALL_SIGNAL_WRONG_RECIPIENT")
            MessageDecryptionResult.UnsupportedProtocol ->
                CallSignalingDecryptionResult.Malformed(
                    "CALL_SIGNAL_UNSUPPORTED_SIGNAL_PROTOCOL",
                )
            is MessageDecryptionResult.MalformedCiphertext ->
                CallSignalingDecryptionResult.Malformed("MALFORMED_LIBSIGNAL_CALL_CIPHERTEXT")
        }
    }

    private companion object {
        /**
         * Protocol label placed on every envelope built for libsignal.
         */
        const val SIGNAL_CALL_PROTOCOL = "RAVEN_SIGNAL_PQXDH_V1"
    }
}
