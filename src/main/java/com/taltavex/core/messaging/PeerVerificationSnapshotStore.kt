/*
 * Persists one verification snapshot per peer account in a key-value backend, keyed by the SHA-256
 * of the peer account ID within a fixed namespace. save encodes a snapshot into a versioned,
 * big-endian binary record. markCommitted reloads the record, flips its commit state and saves it
 * again. load decodes a record and rejects it if it is malformed, oversized, has trailing bytes or
 * names a different peer than the key it sits under. Most temporary byte arrays holding IDs,
 * strings and fingerprints are zeroed once used, and two top-level validators check account IDs
 * and fingerprint format.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.ProtocolStateBackend
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * validateAccountId reads this limit; the class's companion declares the same name with the same
 * value.
 */
private const val MAX_ACCOUNT_UTF8_BYTES = 512
private const val MAX_DIRECTORY_REVISION_CHARS = 256
private const val MAX_DIRECTORY_REVISION_UTF8_BYTES = 1024
/**
 * Upper bound on remote devices accepted when decoding; decode also rejects a count of zero.
 */
private const val MAX_VERIFIED_PEER_DEVICES = 64

/**
 * Peer verification snapshot store.
 *
 * Security properties:
 * - The storage key is the SHA-256 of the peer account ID.
 * - Stored records have an exact binary schema and are read fail-closed.
 * - The account-ID→key mapping is deterministic.
 * - Only lowercase SHA-256 fingerprints and IDs needed to detect drift are
 *   retained.
 */
class PeerVerificationSnapshotStore(
    private val backend: ProtocolStateBackend,
) {
    /**
     * Returns null only when nothing is stored under the hashed key; a bad ID throws
     * IllegalArgumentException and an unreadable record throws
     * PeerVerificationStateCorruptionException.
     */
    fun load(peerAccountId: String): PeerVerificationSnapshot? {
        validateAccountId(peerAccountId, "Peer account id")
        val encoded = backend.get(NAMESPACE, storageKey(peerAccountId)) ?: return null
        val snapshot = decode(encoded)
        // The key is a one-way hash, so the account ID embedded in the record is the only way to
        // confirm the record belongs to the requested peer.
        if (snapshot.peerAccountId != peerAccountId) {
            throw PeerVerificationStateCorruptionException("Peer verification snapshot account does not match storage key")
        }
        return snapshot
    }

    /**
     * There is no explicit account check here: encode's writeString requires each ID to be 1 to
     * 512 UTF-8 bytes, and writeFingerprint requires lowercase hex, so bad input throws before the
     * backend is touched.
     */
    fun save(snapshot: PeerVerificationSnapshot) {
        val encoded = encode(snapshot)
        try {
            backend.put(NAMESPACE, storageKey(snapshot.peerAccountId), encoded)
        } finally {
            // The encoded record is wiped even when put throws.
            encoded.fill(0)
        }
    }

    /**
     * Marks the stored snapshot as committed. Returns false if it was already
     * committed, so repeated calls are harmless.
     */
    fun markCommitted(peerAccountId: String): Boolean {
        // Committing assumes an earlier save, so a missing record is treated as corrupt state
        // rather than a no-op.
        val snapshot = load(peerAccountId)
            ?: throw PeerVerificationStateCorruptionException("Cannot commit missing peer verification snapshot")
        if (snapshot.commitState == PeerVerificationSnapshotCommitState.COMMITTED) return false
        // Writes under the same hashed key, replacing the pending record.
        save(snapshot.copy(commitState = PeerVerificationSnapshotCommitState.COMMITTED))
        return true
    }

    fun clear(peerAccountId: String) {
        validateAccountId(peerAccountId, "Peer account id")
        backend.delete(NAMESPACE, storageKey(peerAccountId))
    }

    /**
     * Layout: version int, peer ID and local ID as length-prefixed UTF-8, local device int, 32 raw
     * fingerprint bytes, remote count, then an int and 32 bytes per device, verified-at long,
     * commit-state ordinal, a presence boolean, and finally the optional length-prefixed revision.
     */
    private fun encode(snapshot: PeerVerificationSnapshot): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { data ->
            data.writeInt(FORMAT_VERSION)
            data.writeString(snapshot.peerAccountId, MAX_ACCOUNT_UTF8_BYTES)
            data.writeString(snapshot.localAccountId, MAX_ACCOUNT_UTF8_BYTES)
            data.writeInt(snapshot.localDeviceId)
            data.writeFingerprint(snapshot.localIdentityFingerprintSha256)
            data.writeInt(snapshot.remoteDevices.size)
            snapshot.remoteDevices.forEach { device ->
                data.writeInt(device.deviceId)
                data.writeFingerprint(device.identityFingerprintSha256)
            }
            data.writeLong(snapshot.verifiedAtEpochMillis)
            // The enum ordinal is persisted, so reordering PeerVerificationSnapshotCommitState
            // entries would change the meaning of stored records.
            data.writeInt(snapshot.commitState.ordinal)
            data.writeBoolean(snapshot.directoryRevision != null)
            snapshot.directoryRevision?.let {
                data.writeString(it, MAX_DIRECTORY_REVISION_UTF8_BYTES)
            }
        }
        val bytes = output.toByteArray()
        // Applies the same 1 to 65,536 byte bound that decode checks, so a record that saves can
        // pass decode's size check.
        require(bytes.size in 1..MAX_SNAPSHOT_BYTES) { "Peer verification snapshot is too large" }
        return bytes
    }

    private fun decode(encoded: ByteArray): PeerVerificationSnapshot {
        // The size is checked before any parsing, so an empty or oversized value fails without
        // being read.
        if (encoded.size !in 1..MAX_SNAPSHOT_BYTES) {
            throw PeerVerificationStateCorruptionException("Invalid peer verification snapshot size")
        }
        return try {
            DataInputStream(ByteArrayInputStream(encoded)).use { data ->
                val version = data.readInt()
                // Both versions share the layout except that version 1 has no commit-state int.
                if (version != LEGACY_FORMAT_VERSION && version != FORMAT_VERSION) {
                    throw PeerVerificationStateCorruptionException("Unsupported peer verification snapshot format")
                }
                val peerAccountId = data.readString(MAX_ACCOUNT_UTF8_BYTES)
                val localAccountId = data.readString(MAX_ACCOUNT_UTF8_BYTES)
                val localDeviceId = data.readInt()
                val localFingerprint = data.readFingerprint()
                val remoteCount = data.readInt()
                // Rejecting the count before List(remoteCount) keeps a corrupt count from driving
                // a large allocation or loop.
                if (remoteCount !in 1..MAX_VERIFIED_PEER_DEVICES) {
                    throw PeerVerificationStateCorruptionException("Invalid verified peer device count")
                }
                val remoteDevices = List(remoteCount) {
                    VerifiedPeerDeviceIdentity(
                        deviceId = data.readInt(),
                        identityFingerprintSha256 = data.readFingerprint(),
                    )
                }
                val verifiedAtEpochMillis = data.readLong()
                // Legacy records carry no commit state and are read as COMMITTED without consuming
                // any bytes.
                val commitState = if (version == LEGACY_FORMAT_VERSION) {
                    PeerVerificationSnapshotCommitState.COMMITTED
                } else {
                    // getOrNull turns an out-of-range ordinal, such as 5 or -1, into a corruption
                    // error instead of an index exception.
                    PeerVerificationSnapshotCommitState.entries
                        .getOrNull(data.readInt())
                        ?: throw PeerVerificationStateCorruptionException("Invalid peer verification snapshot commit state")
                }
                val directoryRevision = if (data.readBoolean()) {
                    data.readString(MAX_DIRECTORY_REVISION_UTF8_BYTES)
                } else {
                    null
                }
                // On a ByteArrayInputStream, available() is the exact number of unread bytes, so
                // any leftover means the record is not exactly one snapshot.
                if (data.available() != 0) {
                    throw PeerVerificationStateCorruptionException("Trailing peer verification snapshot bytes")
                }
                PeerVerificationSnapshot(
                    peerAccountId = peerAccountId,
                    localAccountId = localAccountId,
                    localDeviceId = localDeviceId,
                    localIdentityFingerprintSha256 = localFingerprint,
                    remoteDevices = remoteDevices,
                    verifiedAtEpochMillis = verifiedAtEpochMillis,
                    directoryRevision = directoryRevision,
                    commitState = commitState,
                )
            }
        } catch (error: PeerVerificationStateCorruptionException) {
            // The corruption exception is also an Exception, so it is rethrown here to keep its
            // specific message from being wrapped by the generic handler below.
            throw error
        } catch (error: Exception) {
            // Wraps other read failures, such as EOFException from a truncated record, as
            // corruption.
            throw PeerVerificationStateCorruptionException("Invalid peer verification snapshot", error)
        }
    }

    /**
     * Always yields 64 lowercase hex characters, whatever the ID length, and the same ID always
     * maps to the same key.
     */
    private fun storageKey(peerAccountId: String): String {
        val accountBytes = peerAccountId.toByteArray(StandardCharsets.UTF_8)
        val digest = try {
            MessageDigest.getInstance("SHA-256").digest(accountBytes)
        } finally {
            accountBytes.fill(0)
        }
        return try {
            digest.toLowerHex()
        } finally {
            digest.fill(0)
        }
    }

    /**
     * Stores the fingerprint as 32 raw bytes instead of 64 hex characters; non-conforming input
     * throws IllegalArgumentException first.
     */
    private fun DataOutputStream.writeFingerprint(value: String) {
        requireSha256Fingerprint(value)
        val bytes = hexToBytes(value)
        try {
            write(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    private fun DataInputStream.readFingerprint(): String {
        // Fingerprints have a fixed width and no length prefix, and toLowerHex makes the result
        // lowercase.
        val bytes = ByteArray(SHA256_BYTES)
        readFully(bytes)
        return try {
            bytes.toLowerHex()
        } finally {
            bytes.fill(0)
        }
    }

    private fun DataOutputStream.writeString(value: String, maxUtf8Bytes: Int) {
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        // Encode-side violations throw IllegalArgumentException; the matching decode check throws
        // the corruption exception instead.
        require(bytes.size in 1..maxUtf8Bytes) { "Invalid peer verification string size" }
        try {
            writeInt(bytes.size)
            write(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    private fun DataInputStream.readString(maxUtf8Bytes: Int): String {
        val size = readInt()
        // The length is checked before allocating, so a corrupt prefix such as Int.MAX_VALUE
        // cannot force a huge array.
        if (size !in 1..maxUtf8Bytes) {
            throw PeerVerificationStateCorruptionException("Invalid peer verification string size")
        }
        val bytes = ByteArray(size)
        readFully(bytes)
        return try {
            String(bytes, StandardCharsets.UTF_8).also { value ->
                if (!value.toByteArray(StandardCharsets.UTF_8).contentEquals(bytes)) {
                    throw PeerVerificationStateCorruptionException("Peer verification string is not canonical UTF-8")
                }
            }
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Example: byte 0xAB is -85 as a signed Byte; masking with 0xff gives 171, the high nibble 10
     * maps to 'a' and the low nibble 11 maps to 'b', producing "ab".
     */
    private fun ByteArray.toLowerHex(): String = buildString(size * 2) {
        for (byte in this@toLowerHex) {
            val value = byte.toInt() and 0xff
            append(HEX[value ushr 4])
            append(HEX[value and 0x0f])
        }
    }

    /**
     * Expects even-length, valid hex, which writeFingerprint ensures by calling
     * requireSha256Fingerprint first. Example: "a0" gives high 10 and low 0, so 160, stored as the
     * byte -96.
     */
    private fun hexToBytes(hex: String): ByteArray = ByteArray(hex.length / 2) { index ->
        val high = Character.digit(hex[index * 2], 16)
        val low = Character.digit(hex[index * 2 + 1], 16)
        ((high shl 4) or low).toByte()
    }

    private companion object {
        /**
         * The record format is versioned inside the payload by FORMAT_VERSION, separately from
         * this namespace string.
         */
        const val NAMESPACE = "verification.peer_snapshot.v1"
        const val LEGACY_FORMAT_VERSION = 1
        const val FORMAT_VERSION = 2
        const val SHA256_BYTES = 32
        const val MAX_ACCOUNT_UTF8_BYTES = 512
        const val MAX_DIRECTORY_REVISION_UTF8_BYTES = 1024
        /**
         * 64 KiB cap shared by encode and decode.
         */
        const val MAX_SNAPSHOT_BYTES = 64 * 1024
        const val HEX = "0123456789abcdef"
    }
}

/**
 * The character limit counts UTF-16 chars and whitespace-only values count as blank; the UTF-8
 * byte limit is checked separately.
 */
internal fun validateAccountId(value: String, label: String) {
    require(!value.isBlank() && value.length <= 128) { "$label must be 1-128 characters" }
    require(value.toByteArray(StandardCharsets.UTF_8).size <= MAX_ACCOUNT_UTF8_BYTES) { "$label is too large" }
}

/**
 * Requires exactly 64 characters from 0-9 and a-f, so uppercase hex is rejected and stored
 * fingerprints compare by plain string equality.
 */
internal fun requireSha256Fingerprint(value: String) {
    require(value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }) {
        "Identity fingerprint must be lowercase SHA-256 hex"
    }
}
