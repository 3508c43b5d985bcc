/*
 * Keeps one publishable pre-key bundle per device in the backend, so that repeated calls return
 * the same keys instead of new ones. loadOrGenerateStable reads the cached bytes, decodes them
 * with a fixed binary layout and checks them against the protocol store. On a miss it generates a
 * bundle inside a backend transaction, strips the one-time pre-key and stores the encoded copy.
 * Cached data that is malformed or does not match the store raises
 * ProtocolStateCorruptionException and is never silently replaced.
 */
package com.taltavex.core.protocol

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

class PersistentPreKeyBundleManager(
    private val backend: ProtocolStateBackend,
    private val factory: LibSignalPreKeyBundleFactory = LibSignalPreKeyBundleFactory(),
) {
    /**
     * Built over the same backend that holds the cache, and decodeAndValidate checks cached
     * identities and key ids against it.
     */
    private val store = PersistentSignalProtocolStore(backend)

    /**
     * Calls the factory on every call and never reads or writes the cache, so successive results
     * can differ.
     */
    fun generate(deviceId: Int): SerializedSignalPreKeyBundle = factory.generate(store, deviceId)

    fun loadOrGenerateStable(deviceId: Int): SerializedSignalPreKeyBundle {
        require(deviceId > 0) { "Device id must be positive" }
        val storageKey = "device:$deviceId"
        // Fast path that runs outside the transaction and returns a valid cached bundle without
        // generating anything.
        backend.get(NS_PUBLISHABLE_BUNDLE, storageKey)?.let { return decodeAndValidate(it, deviceId) }
        return backend.transaction {
            // Reading again inside the transaction returns a bundle stored after the first check,
            // instead of generating a new one and overwriting it.
            backend.get(NS_PUBLISHABLE_BUNDLE, storageKey)?.let { encoded ->
                return@transaction decodeAndValidate(encoded, deviceId)
            }
            val generated = factory.generate(store, deviceId)
            // encode rejects any bundle that still carries a one-time pre-key, so this step must
            // come before the put.
            val stable = generated.withoutOneTimePreKey()
            backend.put(NS_PUBLISHABLE_BUNDLE, storageKey, stable.encode())
            stable
        }
    }

    private fun decodeAndValidate(
        encoded: ByteArray,
        expectedDeviceId: Int,
    ): SerializedSignalPreKeyBundle {
        val bundle = encoded.decodeStableBundle()
        // A bundle under "device:5" that reports another device id means the stored entry is
        // inconsistent with its key.
        if (bundle.deviceId != expectedDeviceId) throw ProtocolStateCorruptionException(
            "Cached pre-key bundle device mismatch"
        )
        if (bundle.registrationId != store.localRegistrationId) throw ProtocolStateCorruptionException(
            "Cached pre-key registration mismatch"
        )
        // Arrays are compared with contentEquals because == on a ByteArray compares references.
        if (!bundle.identityKey.contentEquals(store.identityKeyPair.publicKey.serialize())) {
            throw ProtocolStateCorruptionException("Cached pre-key identity mismatch")
        }
        // The signed and Kyber pre-key private records must still be present in the store.
        if (!store.containsSignedPreKey(bundle.signedPreKeyId)) throw ProtocolStateCorruptionException(
            "Cached signed pre-key private record is missing"
        )
        if (!store.containsKyberPreKey(bundle.kyberPreKeyId)) throw ProtocolStateCorruptionException(
            "Cached Kyber pre-key private record is missing"
        )
        return bundle
    }

    /** Copies the bundle with its one-time pre-key removed. */
    private fun SerializedSignalPreKeyBundle.withoutOneTimePreKey() = copy(
        oneTimePreKeyId = null,
        oneTimePreKeyPublic = null,
        signedPreKeyPublic = signedPreKeyPublic.copyOf(),
        signedPreKeySignature = signedPreKeySignature.copyOf(),
        identityKey = identityKey.copyOf(),
        kyberPreKeyPublic = kyberPreKeyPublic.copyOf(),
        kyberPreKeySignature = kyberPreKeySignature.copyOf(),
    )

    /**
     * Layout: version, registration id, device id, signed pre-key id, three byte fields, Kyber
     * pre-key id, two byte fields. Each byte field is a 4-byte length followed by its bytes, so a
     * 33-byte value takes 37 bytes.
     */
    private fun SerializedSignalPreKeyBundle.encode(): ByteArray {
        require(oneTimePreKeyId == null && oneTimePreKeyPublic == null) {
            "Startup bundle cache must not contain a one-time pre-key"
        }
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { data ->
            data.writeInt(FORMAT_VERSION)
            data.writeInt(registrationId)
            data.writeInt(deviceId)
            data.writeInt(signedPreKeyId)
            data.writeBytesValue(signedPreKeyPublic)
            data.writeBytesValue(signedPreKeySignature)
            data.writeBytesValue(identityKey)
            data.writeInt(kyberPreKeyId)
            data.writeBytesValue(kyberPreKeyPublic)
            data.writeBytesValue(kyberPreKeySignature)
        }
        return output.toByteArray()
    }

    private fun ByteArray.decodeStableBundle(): SerializedSignalPreKeyBundle {
        // Rejects empty input and anything over MAX_CACHE_BYTES (4 MiB) before any parsing starts.
        if (size !in 1..MAX_CACHE_BYTES) throw ProtocolStateCorruptionException(
            "Invalid cached pre-key bundle size"
        )
        return try {
            DataInputStream(ByteArrayInputStream(this)).use { data ->
                if (data.readInt() != FORMAT_VERSION) throw ProtocolStateCorruptionException(
                    "Unsupported cached pre-key bundle version"
                )
                val registrationId = data.readInt()
                val deviceId = data.readInt()
                val signedPreKeyId = data.readInt()
                val signedPreKeyPublic = data.readBytesValue()
                val signedPreKeySignature = data.readBytesValue()
                val identityKey = data.readBytesValue()
                val kyberPreKeyId = data.readInt()
                val kyberPreKeyPublic = data.readBytesValue()
                val kyberPreKeySignature = data.readBytesValue()
                // The input must be consumed exactly, so bytes appended after a valid encoding
                // cause a rejection.
                if (data.available() != 0) throw ProtocolStateCorruptionException(
                    "Trailing cached pre-key bundle bytes"
                )
                SerializedSignalPreKeyBundle(
                    registrationId = registrationId,
                    deviceId = deviceId,
                    oneTimePreKeyId = null,
                    oneTimePreKeyPublic = null,
                    signedPreKeyId = signedPreKeyId,
                    signedPreKeyPublic = signedPreKeyPublic,
                    signedPreKeySignature = signedPreKeySignature,
                    identityKey = identityKey,
                    kyberPreKeyId = kyberPreKeyId,
                    kyberPreKeyPublic = kyberPreKeyPublic,
                    kyberPreKeySignature = kyberPreKeySignature,
                )
            }
        } catch (e: ProtocolStateCorruptionException) {
            // Rethrows without wrapping to keep the specific message; any other failure, such as
            // an EOFException from truncated data, is wrapped below.
            throw e
        } catch (e: Exception) {
            throw ProtocolStateCorruptionException("Invalid cached pre-key bundle", e)
        }
    }

    private fun DataOutputStream.writeBytesValue(value: ByteArray) {
        // Applies the same 1..MAX_KEY_BYTES range that readBytesValue checks, so empty fields are
        // refused when writing as well as when reading.
        require(value.isNotEmpty() && value.size <= MAX_KEY_BYTES) { "Invalid publishable key size" }
        writeInt(value.size)
        write(value)
    }

    private fun DataInputStream.readBytesValue(): ByteArray {
        val size = readInt()
        // The length is checked before allocation, so a corrupt or negative length cannot request
        // a huge or invalid array.
        if (size !in 1..MAX_KEY_BYTES) throw ProtocolStateCorruptionException("Invalid cached key size")
        return ByteArray(size).also { readFully(it) }
    }

    private companion object {
        /**
         * Written as the first int; decodeStableBundle rejects any other value.
         */
        const val FORMAT_VERSION = 1
        const val MAX_KEY_BYTES = 1024 * 1024
        const val MAX_CACHE_BYTES = MAX_KEY_BYTES * 4
        /**
         * Backend namespace for the cache, holding one entry per "device:<id>" key.
         */
        const val NS_PUBLISHABLE_BUNDLE = "prekey.publish.v1"
    }
}
