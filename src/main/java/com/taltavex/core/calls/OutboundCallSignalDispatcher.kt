/*
 * Sends one call-signaling message to a recipient device. It builds a frame with a fresh signal
 * id, the current time and a one-minute expiry, has the protector encrypt it, caps the ciphertext
 * size, and passes it to the sender with a hash-derived idempotency key. If the protector also
 * implements CallWireDispatchOrder, the whole attempt runs inside its dispatchOrdered; otherwise
 * it runs directly. Errors from the clock, id factory, frame, protector and sender become Failed
 * results with a code and retry flag, while coroutine cancellation is rethrown.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException

public class OutboundCallSignalDispatcher(private val localAddress: MessagingDeviceAddress, private val signalingProtector: CallSignalingProtector, private val signalSender: CallSignalSender, private val nowEpochMillis: () -> Long = { System.currentTimeMillis() }, private val signalIdFactory: () -> CallSignalId = { CallSignalId(UUID.randomUUID().toString()) }) {
    public suspend fun send(callId: CallId, recipient: RecipientDeviceKeyBundle, sequence: Long, body: CallSignalBody): OutboundCallSignalDispatchResult {
        // The cast is checked on every call, so ordering applies only when the protector object
        // itself implements CallWireDispatchOrder.
        val orderedChannel = signalingProtector as? CallWireDispatchOrder
        if (orderedChannel == null) return sendOnce(
            callId = callId,
    recipient = recipient,
    sequence = sequence,
    body = body,
            )
        return try {
            orderedChannel.dispatchOrdered(
                callId = callId,
    body = body,
    operation = {
                    sendOnce(
                        callId = callId,
    recipient = recipient,
    sequence = sequence,
    body = body,
                        )
                },
                )
        } catch (error: CancellationException) {
            // Cancellation must propagate so the coroutine actually stops; turning it into a
            // Failed result would hide it from the caller's scope.
            throw error
        } catch (error: Exception) {
            // Any other exception escaping dispatchOrdered, including one thrown inside the
            // wrapped sendOnce, becomes a non-retryable failure.
            OutboundCallSignalDispatchResult.Failed(
                code = "CALL_WIRE_DISPATCH_FAILED",
    retryable = false,
                )
        }
    }
    
    // Checks run in order and the first failure returns: a positive sequence, a recipient on
    // another account, a positive clock reading and a successful id allocation.
    private suspend fun sendOnce(callId: CallId, recipient: RecipientDeviceKeyBundle, sequence: Long, body: CallSignalBody): OutboundCallSignalDispatchResult {
        if (sequence <= 0L) return OutboundCallSignalDispatchResult.Failed(
            code = "CALL_SIGNAL_SEQUENCE_INVALID",
    retryable = false,
            )
        // Only account ids are compared, so every device of the local account is refused, not just
        // this one.
        if (recipient.address.accountId == localAddress.accountId) return OutboundCallSignalDispatchResult.Failed(
            code = "CALL_SIGNAL_RECIPIENT_INVALID",
    retryable = false,
            )
        val createdAt = validNowOrNull() ?: return OutboundCallSignalDispatchResult.Failed(
            code = "INVALID_CALL_CLOCK",
    retryable = false,
            )
        val signalId = try {
            signalIdFactory()
        } catch (error: Exception) {
            return OutboundCallSignalDispatchResult.Failed(
                code = "CALL_SIGNAL_ID_ALLOCATION_FAILED",
    retryable = false,
                )
        }
        val expiresAt = createdAt + SIGNAL_TTL_MILLIS
        // This catches overflow: a createdAt within 60,000 of Long.MAX_VALUE wraps to a negative
        // expiresAt, which is not greater than createdAt.
        if (expiresAt <= createdAt) return OutboundCallSignalDispatchResult.Failed(
            code = "CALL_SIGNAL_EXPIRY_INVALID",
    retryable = false,
            )
        val frame = try {
            CallSignalingFrame(
                callId = callId,
    signalId = signalId,
    sender = localAddress,
    recipient = recipient.address,
    sequence = sequence,
    issuedAtEpochMillis = createdAt,
    expiresAtEpochMillis = expiresAt,
    body = body,
                )
        } catch (error: Exception) {
            return OutboundCallSignalDispatchResult.Failed(
                code = "CALL_SIGNAL_FRAME_FAILED",
    retryable = false,
                )
        }
        val protectionResult = try {
            signalingProtector.protect(frame, recipient)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Exceptions from the protector are marked retryable, whereas an explicit Rejected is
            // retryable only when it is not permanent.
            return OutboundCallSignalDispatchResult.Failed(
                code = "CALL_SIGNAL_PROTECTION_FAILED",
    retryable = true,
                )
        }
        return when (protectionResult) {
            is CallSignalingProtectionResult.Protected -> {
                val ciphertext = protectionResult.ciphertextCopy()
                // The limit is 131,072 bytes, and oversized ciphertext is zeroed before returning
                // so it does not stay in memory.
                if (ciphertext.size > MAX_OPAQUE_SIGNAL_BYTES) {
                    ciphertext.fill(element = 0)
                    return OutboundCallSignalDispatchResult.Failed(
                    code = "CALL_SIGNAL_CIPHERTEXT_TOO_LARGE",
    retryable = false,
                    )
                }
                // The same ciphertext for the same device and expiry always gives the same key,
                // but each sendOnce call builds a new frame with a new id and time, so its key
                // differs.
                val idempotencyKey = idempotencyKey(
                    recipient = recipient.address,
        ciphertext = ciphertext,
        expiresAtEpochMillis = expiresAt,
                        )
                val sendResult = try {
                    signalSender.send(
                    recipient = recipient.address,
        ciphertext = ciphertext,
        expiresAtEpochMillis = expiresAt,
        idempotencyKey = idempotencyKey,
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    CallSignalSendResult.Failed(
                        code = "CALL_SIGNAL_SEND_FAILED",
    retryable = true,
                        )
                } finally {
                    // The buffer is zeroed whether the send returns, fails or is cancelled.
                    ciphertext.fill(element = 0)
                }
                when (sendResult) {
                    is CallSignalSendResult.Sent -> OutboundCallSignalDispatchResult.Sent
                    is CallSignalSendResult.Failed -> OutboundCallSignalDispatchResult.Failed(
                    code = sendResult.code,
        retryable = sendResult.retryable,
                    )
                }
            }
            is CallSignalingProtectionResult.Rejected -> OutboundCallSignalDispatchResult.Failed(
                code = protectionResult.code,
    retryable = !protectionResult.permanent,
                )
        }
    }
    
    private fun validNowOrNull(): Long? = try {
        // A zero, negative or throwing clock yields null, which the caller reports as
        // INVALID_CALL_CLOCK.
        nowEpochMillis().takeIf { now -> now > 0L }
    } catch (error: Exception) {
        null
    }
    
    private fun idempotencyKey(recipient: MessagingDeviceAddress, ciphertext: ByteArray, expiresAtEpochMillis: Long): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(recipient.accountId.value.encodeToByteArray())
        // Zero-byte separators keep fields from running together, so account "a1" with device "2"
        // and account "a" with device "12" hash differently.
        digest.update(0.toByte())
        digest.update(recipient.deviceId.toString().encodeToByteArray())
        digest.update(0.toByte())
        digest.update(expiresAtEpochMillis.toString().encodeToByteArray())
        digest.update(0.toByte())
        digest.update(ciphertext)
        // Masking with 0xff stops negative bytes from sign-extending, so the 32-byte digest
        // becomes exactly 64 lowercase hex characters.
        val encoded = digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
        return "call-signal-sha256:$encoded"
    }
    
    private companion object {
        /**
         * Signals expire 60,000 ms after they are issued.
         */
        const val SIGNAL_TTL_MILLIS: Long = 60L * 1_000L
        // Upper bound for the protected ciphertext handed to the sender.
        const val MAX_OPAQUE_SIGNAL_BYTES: Int = 128 * 1_024
    }
}
