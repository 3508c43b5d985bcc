/*
 * Keeps a bounded, persistent set of call signal ids, each with an expiry, in one namespace of a
 * protocol state backend to reject replays. markIfNew works inside a single backend transaction:
 * it drops expired entries, returns false for an id already stored, and otherwise writes a 12-byte
 * record and returns true. The record holds an int format version followed by a long expiry. A
 * malformed key or record raises a corruption exception instead of being skipped. Capacity is set
 * at construction within 32 to 65,536 entries, with 8,192 as the default.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.ProtocolStateBackend
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

class PersistentCallSignalReplayLedger(
  private val backend: ProtocolStateBackend,
  private val maxEntries: Int = DEFAULT_MAX_REPLAY_ENTRIES,
) : CallSignalReplayLedger {
  init {
    require(maxEntries in 32..MAX_REPLAY_ENTRIES) { "Call replay ledger capacity out of range" }
  }

  override fun markIfNew(signalId: CallSignalId, expiresAtEpochMillis: Long, nowEpochMillis: Long): Boolean {
    require(nowEpochMillis > 0L) { "Replay ledger current time must be positive" }
    // Expiry must be strictly after now, so a newly stored id survives a prune at the same moment.
    require(expiresAtEpochMillis > nowEpochMillis) { "Replay ledger cannot store expired signal" }
    return backend.transaction {
      // Pruning first frees expired slots before the capacity check, and an expired copy of this
      // id is removed, so the id counts as new again.
      pruneExpired(nowEpochMillis)
      val key = signalId.value
      val existing = backend.get(NAMESPACE, key)
      if (existing != null) {
        // The existing record is decoded only to validate it; its expiry is not refreshed, and the
        // replay is reported as false.
        decodeExpiry(existing, key)
        false
      } else {
        // Live entries are never evicted to make room; a full ledger rejects the signal instead.
        if (backend.entries(NAMESPACE).size >= maxEntries) {
          throw CallSignalReplayCapacityException(
            "Call signaling replay ledger is full; refusing to evict live replay protection",
          )
        }
        val encoded = encodeExpiry(expiresAtEpochMillis)
        try {
          backend.put(NAMESPACE, key, encoded)
        } finally {
          // The encoded buffer is zeroed after the put, whether the put succeeds or throws.
          encoded.fill(0)
        }
        true
      }
    }
  }

  private fun pruneExpired(nowEpochMillis: Long) {
    backend.entries(NAMESPACE).forEach { entry ->
      val signalId = try {
        // Each stored key must still parse as a CallSignalId; a key that does not parse stops
        // pruning and markIfNew with a corruption exception.
        CallSignalId(entry.key)
      } catch (corruption: IllegalArgumentException) {
        throw CallSignalReplayStateCorruptionException(
          "Invalid call replay ledger signal id",
          corruption,
        )
      }
      val expiry = decodeExpiry(entry.value, signalId.value)
      // An expiry equal to now counts as expired.
      if (expiry <= nowEpochMillis) backend.delete(NAMESPACE, signalId.value)
    }
  }

  private fun encodeExpiry(expiresAtEpochMillis: Long): ByteArray {
    val output = ByteArrayOutputStream(RECORD_BYTES)
    DataOutputStream(output).use { data ->
      data.writeInt(FORMAT_VERSION)
      data.writeLong(expiresAtEpochMillis)
    }
    return output.toByteArray()
  }

  private fun decodeExpiry(encoded: ByteArray, key: String): Long {
    // A valid record is exactly 12 bytes: 4 for the version and 8 for the expiry.
    if (encoded.size != RECORD_BYTES) {
      throw CallSignalReplayStateCorruptionException("Invalid call replay ledger record size for $key")
    }
    return try {
      DataInputStream(encoded.inputStream()).use { data ->
        if (data.readInt() != FORMAT_VERSION) {
          throw CallSignalReplayStateCorruptionException("Unsupported call replay ledger format for $key")
        }
        val expiry = data.readLong()
        // A stored expiry must be positive, matching the positive-time preconditions in markIfNew.
        if (expiry <= 0L || data.available() != 0) {
          throw CallSignalReplayStateCorruptionException("Invalid call replay ledger record for $key")
        }
        expiry
      }
    } catch (corruption: CallSignalReplayStateCorruptionException) {
      // Corruption exceptions pass through unchanged; any other read failure is wrapped below, so
      // callers see one exception type for bad records.
      throw corruption
    } catch (error: Exception) {
      throw CallSignalReplayStateCorruptionException("Invalid call replay ledger record for $key", error)
    }
  }

  private companion object {
    const val FORMAT_VERSION = 1
    const val RECORD_BYTES = Int.SIZE_BYTES + Long.SIZE_BYTES
    const val NAMESPACE = "calls.signal_replay.v1"
  }
}

/**
 * Returns the ledger as the CallSignalReplayLedger interface, so callers see only that interface
 * and not the persistent class.
 */
fun createPersistentCallSignalReplayLedger(
  backend: ProtocolStateBackend,
  maxEntries: Int = DEFAULT_MAX_REPLAY_ENTRIES,
): CallSignalReplayLedger = PersistentCallSignalReplayLedger(backend, maxEntries)

private const val DEFAULT_MAX_REPLAY_ENTRIES = 8_192
private const val MAX_REPLAY_ENTRIES = 65_536
