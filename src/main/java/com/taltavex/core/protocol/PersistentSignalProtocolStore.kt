/*
 * Implements libsignal's SignalProtocolStore by serializing each record to bytes and keeping it
 * under a string key in a namespace of a ProtocolStateBackend. The local identity pair and
 * registration id are loaded or created once, in a backend transaction, when the object is built,
 * and then held in memory. Remote identities, sessions and sender keys are keyed by the URL-safe
 * Base64 of the address name, a dot and the device id, while pre-keys use their decimal id. The
 * decode helpers rethrow the parse failures they catch as ProtocolStateCorruptionException.
 * Deleting all sessions and marking Kyber keys used each run inside backend.transaction.
 */
package com.taltavex.core.protocol

import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID
import kotlin.text.Charsets

import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.InvalidMessageException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.ReusedBaseKeyException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.util.KeyHelper

/** Signal protocol store persisted through a [ProtocolStateBackend]. */
class PersistentSignalProtocolStore(
    private val backend: ProtocolStateBackend
) : SignalProtocolStore {
    /**
     * Runs during construction, so a store whose local identity records are damaged or
     * half-written makes the constructor throw.
     */
    private val localIdentity = loadOrCreateLocalIdentity()

    /**
     * Lets callers group several store calls under the backend's own transaction; atomicity and
     * nesting behave as the backend defines them.
     */
    fun <T> transaction(block: () -> T): T = backend.transaction(block)

    /**
     * Serializes and reparses the cached pair, so each caller receives a separate IdentityKeyPair
     * object rather than the one held here.
     */
    override fun getIdentityKeyPair(): IdentityKeyPair = copyIdentityPair(localIdentity.pair)

    override fun getLocalRegistrationId(): Int = localIdentity.registrationId

    /**
     * Always overwrites the stored key. The result is REPLACED_EXISTING only when a different key
     * was already stored; a first save or identical bytes give NEW_OR_UNCHANGED.
     */
    override fun saveIdentity(address: SignalProtocolAddress, identityKey: IdentityKey): IdentityKeyStore.IdentityChange {
        val key = addressKey(address)
        val encoded = identityKey.serialize()
        val previous = backend.get(NS_REMOTE_IDENTITY, key)
        backend.put(NS_REMOTE_IDENTITY, key, encoded)
        return if (previous != null && !previous.contentEquals(encoded)) {
            IdentityKeyStore.IdentityChange.REPLACED_EXISTING
        } else {
            IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
        }
    }

    /**
     * Trust on first use: an address with no stored key is trusted, otherwise only an exact byte
     * match is. The direction argument is not consulted.
     */
    override fun isTrustedIdentity(
        address: SignalProtocolAddress,
        identityKey: IdentityKey,
        direction: IdentityKeyStore.Direction
    ): Boolean {
        val stored = backend.get(NS_REMOTE_IDENTITY, addressKey(address)) ?: return true
        return stored.contentEquals(identityKey.serialize())
    }

    /**
     * Null when nothing is stored for the address.
     */
    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? =
        backend.get(NS_REMOTE_IDENTITY, addressKey(address))?.let(::decodeIdentityKey)

    /**
     * A missing id throws InvalidKeyIdException, which is what libsignal's callers expect.
     */
    override fun loadPreKey(preKeyId: Int): PreKeyRecord =
        backend.get(NS_PRE_KEY, preKeyId.toString())?.let(::decodePreKey)
            ?: throw InvalidKeyIdException("No such PreKeyRecord: $preKeyId")

    override fun storePreKey(preKeyId: Int, record: PreKeyRecord) {
        backend.put(NS_PRE_KEY, preKeyId.toString(), record.serialize())
    }

    override fun containsPreKey(preKeyId: Int): Boolean =
        backend.get(NS_PRE_KEY, preKeyId.toString()) != null

    override fun removePreKey(preKeyId: Int) {
        backend.delete(NS_PRE_KEY, preKeyId.toString())
    }

    /**
     * A missing session yields a new empty SessionRecord instead of null; containsSession is the
     * way to tell the two apart.
     */
    override fun loadSession(address: SignalProtocolAddress): SessionRecord =
        backend.get(NS_SESSION, addressKey(address))?.let(::decodeSession) ?: SessionRecord()

    /**
     * All or nothing: the first address without a stored session throws NoSessionException, and
     * results keep the input order.
     */
    override fun loadExistingSessions(addresses: MutableList<SignalProtocolAddress>): MutableList<SessionRecord> =
        addresses.map { address ->
            backend.get(NS_SESSION, addressKey(address))?.let(::decodeSession)
                ?: throw NoSessionException(address, "No active session for $address")
        }.toMutableList()

    /**
     * Returns the sorted device ids that have sessions for the name, leaving out device 1. For
     * example, sessions for devices 1, 3 and 2 give [2, 3]. The trailing dot stops one encoded
     * name from matching a longer one, and keys whose suffix is not an integer are skipped.
     */
    override fun getSubDeviceSessions(name: String): MutableList<Int> {
        val prefix = "${encodedName(name)}."
        return backend.entries(NS_SESSION)
            .asSequence()
            .map(ProtocolStateEntry::key)
            .filter { it.startsWith(prefix) }
            .mapNotNull { it.substringAfterLast('.').toIntOrNull()?.takeIf { id -> id != 1 } }
            .sorted()
            .toMutableList()
    }

    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) {
        backend.put(NS_SESSION, addressKey(address), record.serialize())
    }

    override fun containsSession(address: SignalProtocolAddress): Boolean =
        backend.get(NS_SESSION, addressKey(address)) != null

    override fun deleteSession(address: SignalProtocolAddress) {
        backend.delete(NS_SESSION, addressKey(address))
    }

    /**
     * Removes the sessions of every device of the name, including device 1, within one backend
     * transaction.
     */
    override fun deleteAllSessions(name: String) {
        val prefix = "${encodedName(name)}."
        backend.transaction {
            backend.entries(NS_SESSION)
                .asSequence()
                .map(ProtocolStateEntry::key)
                .filter { it.startsWith(prefix) }
                .forEach { backend.delete(NS_SESSION, it) }
        }
    }

    override fun loadSignedPreKey(signedPreKeyId: Int): SignedPreKeyRecord =
        backend.get(NS_SIGNED_PRE_KEY, signedPreKeyId.toString())?.let(::decodeSignedPreKey)
            ?: throw InvalidKeyIdException("No such SignedPreKeyRecord: $signedPreKeyId")

    /**
     * Returns the signed pre-keys in the order backend.entries gives them; one undecodable entry
     * fails the whole call.
     */
    override fun loadSignedPreKeys(): MutableList<SignedPreKeyRecord> =
        backend.entries(NS_SIGNED_PRE_KEY).map { decodeSignedPreKey(it.value) }.toMutableList()

    override fun storeSignedPreKey(signedPreKeyId: Int, record: SignedPreKeyRecord) {
        backend.put(NS_SIGNED_PRE_KEY, signedPreKeyId.toString(), record.serialize())
    }

    override fun containsSignedPreKey(signedPreKeyId: Int): Boolean =
        backend.get(NS_SIGNED_PRE_KEY, signedPreKeyId.toString()) != null

    override fun removeSignedPreKey(signedPreKeyId: Int) {
        backend.delete(NS_SIGNED_PRE_KEY, signedPreKeyId.toString())
    }

    override fun loadKyberPreKey(kyberPreKeyId: Int): KyberPreKeyRecord =
        backend.get(NS_KYBER_PRE_KEY, kyberPreKeyId.toString())?.let(::decodeKyberPreKey)
            ?: throw InvalidKeyIdException("No such KyberPreKeyRecord: $kyberPreKeyId")

    override fun loadKyberPreKeys(): MutableList<KyberPreKeyRecord> =
        backend.entries(NS_KYBER_PRE_KEY).map { decodeKyberPreKey(it.value) }.toMutableList()

    override fun storeKyberPreKey(kyberPreKeyId: Int, record: KyberPreKeyRecord) {
        backend.put(NS_KYBER_PRE_KEY, kyberPreKeyId.toString(), record.serialize())
    }

    override fun containsKyberPreKey(kyberPreKeyId: Int): Boolean =
        backend.get(NS_KYBER_PRE_KEY, kyberPreKeyId.toString()) != null

    /**
     * Replay guard keyed on the Kyber id, the signed pre-key id and the Base64 of the base key.
     * For example, ids 7 and 3 give "7.3.<encoded key>". A repeated triple throws
     * ReusedBaseKeyException before anything is written; otherwise the triple is recorded and the
     * Kyber id is flagged as used. The Kyber record itself stays stored.
     */
    override fun markKyberPreKeyUsed(kyberPreKeyId: Int, signedPreKeyId: Int, baseKey: ECPublicKey) {
        val encodedBaseKey = Base64.getUrlEncoder().withoutPadding().encodeToString(baseKey.serialize())
        val replayKey = "$kyberPreKeyId.$signedPreKeyId.$encodedBaseKey"
        backend.transaction {
            if (backend.get(NS_KYBER_BASE_KEY, replayKey) != null) {
                throw ReusedBaseKeyException()
            }
            backend.put(NS_KYBER_BASE_KEY, replayKey, MARKER)
            backend.put(NS_KYBER_USED, kyberPreKeyId.toString(), MARKER)
        }
    }

    /**
     * True once markKyberPreKeyUsed has succeeded for this id.
     */
    fun hasKyberPreKeyBeenUsed(kyberPreKeyId: Int): Boolean =
        backend.get(NS_KYBER_USED, kyberPreKeyId.toString()) != null

    /**
     * Keyed by the address key, a dot and the distribution UUID's string form.
     */
    override fun storeSenderKey(sender: SignalProtocolAddress, distributionId: UUID, record: SenderKeyRecord) {
        backend.put(NS_SENDER_KEY, senderKey(sender, distributionId), record.serialize())
    }

    override fun loadSenderKey(sender: SignalProtocolAddress, distributionId: UUID): SenderKeyRecord? =
        backend.get(NS_SENDER_KEY, senderKey(sender, distributionId))?.let(::decodeSenderKey)

    /**
     * If both records are missing, a new pair and registration id are generated and persisted. If
     * both are present, they are decoded. If only one is present, this throws rather than
     * replacing the identity without notice.
     */
    private fun loadOrCreateLocalIdentity(): LocalIdentity = backend.transaction {
        val existingIdentity = backend.get(NS_LOCAL, KEY_LOCAL_IDENTITY)
        val existingRegistrationId = backend.get(NS_LOCAL, KEY_REGISTRATION_ID)
        if (existingIdentity == null && existingRegistrationId == null) {
            val generated = IdentityKeyPair.generate()
            val registrationId = KeyHelper.generateRegistrationId(false)
            backend.put(NS_LOCAL, KEY_LOCAL_IDENTITY, generated.serialize())
            backend.put(NS_LOCAL, KEY_REGISTRATION_ID, encodeInt(registrationId))
            LocalIdentity(generated, registrationId)
        } else {
            val identity = existingIdentity
                ?: throw ProtocolStateCorruptionException("Local messaging identity is incomplete; refusing silent identity rotation")
            val registrationId = existingRegistrationId
                ?: throw ProtocolStateCorruptionException("Local messaging identity is incomplete; refusing silent identity rotation")
            LocalIdentity(decodeIdentityPair(identity), decodeInt(registrationId))
        }
    }

    /**
     * Device ids are appended after a dot. For example, the name "a.b" on device 2 becomes
     * "YS5i.2", so dots inside names cannot split the key.
     */
    private fun addressKey(address: SignalProtocolAddress): String =
        "${encodedName(address.name)}.${address.deviceId}"

    private fun senderKey(address: SignalProtocolAddress, distributionId: UUID): String =
        "${addressKey(address)}.$distributionId"

    /**
     * The URL-safe alphabet without padding contains no dot, which keeps every dot in a key a
     * delimiter.
     */
    private fun encodedName(name: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(name.toByteArray(Charsets.UTF_8))

    /**
     * Any exception while parsing is turned into a corruption error.
     */
    private fun decodeIdentityPair(serialized: ByteArray): IdentityKeyPair =
        try {
            IdentityKeyPair(serialized)
        } catch (error: Exception) {
            throw ProtocolStateCorruptionException("Invalid local identity record", error)
        }

    /**
     * The round trip through bytes is what gives getIdentityKeyPair its fresh copy.
     */
    private fun copyIdentityPair(pair: IdentityKeyPair): IdentityKeyPair =
        decodeIdentityPair(pair.serialize())

    private fun decodeIdentityKey(serialized: ByteArray): IdentityKey =
        try {
            IdentityKey(serialized)
        } catch (error: Exception) {
            throw ProtocolStateCorruptionException("Invalid remote identity record", error)
        }

    /**
     * Only InvalidMessageException is translated here; other exceptions from the constructor
     * propagate unchanged.
     */
    private fun decodeSession(serialized: ByteArray): SessionRecord =
        try {
            SessionRecord(serialized)
        } catch (error: InvalidMessageException) {
            throw ProtocolStateCorruptionException("Invalid session record", error)
        }

    private fun decodePreKey(serialized: ByteArray): PreKeyRecord =
        try {
            PreKeyRecord(serialized)
        } catch (error: InvalidMessageException) {
            throw ProtocolStateCorruptionException("Invalid pre-key record", error)
        }

    private fun decodeSignedPreKey(serialized: ByteArray): SignedPreKeyRecord =
        try {
            SignedPreKeyRecord(serialized)
        } catch (error: InvalidMessageException) {
            throw ProtocolStateCorruptionException("Invalid signed pre-key record", error)
        }

    private fun decodeKyberPreKey(serialized: ByteArray): KyberPreKeyRecord =
        try {
            KyberPreKeyRecord(serialized)
        } catch (error: InvalidMessageException) {
            throw ProtocolStateCorruptionException("Invalid Kyber pre-key record", error)
        }

    private fun decodeSenderKey(serialized: ByteArray): SenderKeyRecord =
        try {
            SenderKeyRecord(serialized)
        } catch (error: InvalidMessageException) {
            throw ProtocolStateCorruptionException("Invalid sender-key record", error)
        }

    /**
     * Produces four big-endian bytes; for example, 1234 is stored as 00 00 04 D2.
     */
    private fun encodeInt(value: Int): ByteArray =
        ByteBuffer.allocate(Int.SIZE_BYTES).putInt(value).array()

    /**
     * Rejects any length other than four bytes, and any value outside 1..16380, as corruption.
     */
    private fun decodeInt(value: ByteArray): Int {
        if (value.size != Int.SIZE_BYTES) {
            throw ProtocolStateCorruptionException("Invalid registration-id record")
        }
        val decoded = ByteBuffer.wrap(value).int
        if (decoded !in 1..16380) {
            throw ProtocolStateCorruptionException("Registration id outside libsignal range")
        }
        return decoded
    }

    /**
     * In-memory copy of the local identity, fixed for this object's lifetime.
     */
    private data class LocalIdentity(
        val pair: IdentityKeyPair,
        val registrationId: Int
    )

    /**
     * Each namespace keeps one kind of record apart from the others in the backend.
     */
    private companion object {
        const val NS_LOCAL = "signal.local.v1"
        const val KEY_LOCAL_IDENTITY = "identity_pair"
        const val KEY_REGISTRATION_ID = "registration_id"
        const val NS_REMOTE_IDENTITY = "signal.remote_identity.v1"
        const val NS_SESSION = "signal.session.v1"
        const val NS_PRE_KEY = "signal.prekey.v1"
        const val NS_SIGNED_PRE_KEY = "signal.signed_prekey.v1"
        const val NS_KYBER_PRE_KEY = "signal.kyber_prekey.v1"
        const val NS_KYBER_BASE_KEY = "signal.kyber_base_key.v1"
        const val NS_KYBER_USED = "signal.kyber_used.v1"
        const val NS_SENDER_KEY = "signal.sender_key.v1"
        /**
         * One-byte presence value; its content is never read, only whether a key exists.
         */
        val MARKER = byteArrayOf(1)
    }
}
