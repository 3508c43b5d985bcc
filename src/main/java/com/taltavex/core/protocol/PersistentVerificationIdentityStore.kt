/*
 * Stores verified remote identity keys and journals which queued messages were invalidated when a
 * verified key replaced a different one. Accepting a key checks its length, parses it, and then
 * re-reads the stored identity inside a store transaction. If a different key was stored, it also
 * deletes the session, invalidates the recipient's queued ciphertext and journals each returned
 * id. Journal keys use a hashed per-address prefix, so callers can read the pending ids and later
 * clear them. The protocol store, the ciphertext queue and the journal all use the one backend
 * passed in.
 */
package com.taltavex.core.protocol

import java.security.MessageDigest
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.SignalProtocolAddress

internal class PersistentVerificationIdentityStore(
    private val backend: ProtocolStateBackend,
) : VerificationIdentityStore {
    /**
     * The protocol store and the ciphertext queue wrap the same backend, so the acceptance path
     * updates the identity, the session, the queue and the journal from inside one
     * store.transaction block.
     */
    private val store = PersistentSignalProtocolStore(backend)
    private val ciphertextQueue = DurableCiphertextQueue(backend)

    override fun localIdentityPublicKey(): ByteArray = store.identityKeyPair.publicKey.serialize().copyOf()

    override fun remoteIdentityPublicKey(address: MessagingDeviceAddress): ByteArray? =
        store.getIdentity(address.toSignalAddress())?.serialize()?.copyOf()

    override fun acceptVerifiedRemoteIdentity(
        address: MessagingDeviceAddress,
        verifiedIdentityPublicKey: ByteArray,
    ): VerifiedRemoteIdentityAcceptance {
        // The length bounds are checked before parsing, so a 10-byte or 2000-byte array is
        // rejected without calling IdentityKey; a parse exception maps to the same rejection code.
        if (verifiedIdentityPublicKey.size !in MIN_IDENTITY_BYTES..MAX_IDENTITY_BYTES)
            return VerifiedRemoteIdentityAcceptance.Rejected("INVALID_VERIFIED_IDENTITY_KEY")
        val verifiedIdentity = try {
            IdentityKey(verifiedIdentityPublicKey.copyOf())
        } catch (_: Exception) {
            return VerifiedRemoteIdentityAcceptance.Rejected("INVALID_VERIFIED_IDENTITY_KEY")
        }
        val signalAddress = address.toSignalAddress()
        val current = store.getIdentity(signalAddress)
        // An identical stored key returns AlreadyCurrent without opening a transaction; the check
        // is repeated inside the transaction.
        if (current?.serialize()?.contentEquals(verifiedIdentity.serialize()) == true)
            return VerifiedRemoteIdentityAcceptance.AlreadyCurrent

        return try {
            store.transaction {
                // Whether this is a replacement is decided from the identity read inside the
                // transaction.
                val latest = store.getIdentity(signalAddress)
                if (latest?.serialize()?.contentEquals(verifiedIdentity.serialize()) == true)
                    return@transaction VerifiedRemoteIdentityAcceptance.AlreadyCurrent
                // A stored key that differs counts as a replacement; with no stored key the result
                // is AcceptedNew and the session and queue are left alone.
                val replacedExisting = latest != null
                store.saveIdentity(signalAddress, verifiedIdentity)
                if (replacedExisting) {
                    // A replaced identity drops the session and invalidates queued ciphertext for the recipient.
                    store.deleteSession(signalAddress)
                    val invalidated = ciphertextQueue.invalidateForRecipientInCurrentTransaction(address)
                    invalidated.forEach { messageId ->
                        journalInvalidatedMessageInCurrentTransaction(address, messageId)
                    }
                    VerifiedRemoteIdentityAcceptance.ReplacedExisting(invalidated)
                } else {
                    VerifiedRemoteIdentityAcceptance.AcceptedNew
                }
            }
        } catch (_: Exception) {
            VerifiedRemoteIdentityAcceptance.Rejected("VERIFIED_IDENTITY_STORE_UPDATE_FAILED")
        }
    }

    /**
     * Ids come back in backend entry order without duplicates; a malformed stored value throws
     * ProtocolStateCorruptionException to the caller.
     */
    override fun pendingInvalidatedMessageIds(address: MessagingDeviceAddress): Set<String> {
        val prefix = journalPrefix(address)
        return backend.entries(NS_INVALIDATED_MESSAGES)
            .asSequence()
            .filter { it.key.startsWith(prefix) }
            .map { decodeJournalMessageId(it.value) }
            .toCollection(linkedSetOf())
    }

    override fun clearPendingInvalidatedMessageIds(address: MessagingDeviceAddress) {
        val prefix = journalPrefix(address)
        backend.transaction {
            // Matching keys are copied to a list, then deleted inside one backend transaction; an
            // address with no entries deletes nothing.
            backend.entries(NS_INVALIDATED_MESSAGES)
                .asSequence()
                .map { it.key }
                .filter { it.startsWith(prefix) }
                .toList()
                .forEach { backend.delete(NS_INVALIDATED_MESSAGES, it) }
        }
    }

    private fun journalInvalidatedMessageInCurrentTransaction(address: MessagingDeviceAddress, messageId: String) {
        require(messageId.isNotBlank() && messageId.length <= MAX_MESSAGE_ID_CHARS) {
            "Invalid logical message id for verification recovery journal"
        }
        val bytes = messageId.toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_MESSAGE_ID_UTF8_BYTES) { "Logical message id is too large for verification recovery journal" }
        try {
            // Keying by the SHA-256 hex of the id means journaling the same id twice for one
            // address overwrites a single 129-character key.
            backend.put(NS_INVALIDATED_MESSAGES, journalPrefix(address) + sha256Hex(bytes), bytes)
        } finally {
            bytes.fill(0)
        }
    }

    private fun decodeJournalMessageId(serialized: ByteArray): String {
        if (serialized.isEmpty() || serialized.size > MAX_MESSAGE_ID_UTF8_BYTES)
            throw ProtocolStateCorruptionException("Invalid verification invalidation journal value")
        val value = String(serialized, Charsets.UTF_8)
        // Re-encoding and comparing the bytes rejects values that are not valid UTF-8, since
        // malformed sequences decode to replacement characters.
        val canonical = value.toByteArray(Charsets.UTF_8)
        try {
            if (!canonical.contentEquals(serialized) || value.isBlank() || value.length > MAX_MESSAGE_ID_CHARS)
                throw ProtocolStateCorruptionException("Invalid verification invalidation journal message id")
            return value
        } finally {
            canonical.fill(0)
        }
    }

    // Journal keys are grouped under a hash of account id and device id, separated by a zero byte.
    private fun journalPrefix(address: MessagingDeviceAddress): String {
        val accountBytes = address.accountId.value.toByteArray(Charsets.UTF_8)
        val deviceBytes = address.deviceId.toString().toByteArray(Charsets.US_ASCII)
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            digest.update(accountBytes)
            // The separator keeps account "a1" with device 2 from hashing like account "a" with
            // device 12.
            digest.update(0)
            digest.update(deviceBytes)
            val hashed = digest.digest()
            try {
                return hashed.toLowerHex() + "."
            } finally {
                hashed.fill(0)
            }
        } finally {
            accountBytes.fill(0)
            deviceBytes.fill(0)
        }
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        try { return digest.toLowerHex() } finally { digest.fill(0) }
    }

    private fun ByteArray.toLowerHex(): String {
        val out = StringBuilder(size * 2)
        for (byte in this) {
            // Masking maps the signed byte to 0..255, so -1 becomes 255 and is written "ff".
            val value = byte.toInt() and 0xff
            out.append(HEX[value ushr 4]).append(HEX[value and 0x0f])
        }
        return out.toString()
    }

    private fun MessagingDeviceAddress.toSignalAddress() = SignalProtocolAddress(accountId.value, deviceId)

    private companion object {
        const val NS_INVALIDATED_MESSAGES = "verification.identity_invalidation.v1"
        const val MIN_IDENTITY_BYTES = 16
        const val MAX_IDENTITY_BYTES = 1024
        const val MAX_MESSAGE_ID_CHARS = 256
        const val MAX_MESSAGE_ID_UTF8_BYTES = 1024
        const val HEX = "0123456789abcdef"
    }
}
