/*
 * Creates a one-time EC prekey, a signed EC prekey and a Kyber-1024 prekey. It signs the
 * serialized public keys of the last two with the store's identity private key and saves all three
 * records in the given store. It returns a bundle holding only public keys, ids and signatures,
 * which can be handed to peers. The store must already hold an identity key pair and a local
 * registration id, because both are read here.
 */
package com.taltavex.core.protocol

import java.security.SecureRandom

import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPrivateKey
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.util.Medium

/**
 * The random source and the clock can be injected, so tests can fix the prekey ids and creation
 * times.
 */
class LibSignalPreKeyBundleFactory(
    private val secureRandom: SecureRandom = SecureRandom(),
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
) {
    fun generate(
        store: SignalProtocolStore,
        deviceId: Int,
    ): SerializedSignalPreKeyBundle {
        require(deviceId > 0) { "Signal device id must be positive" }
        val oneTimePreKey = ECKeyPair.generate()
        val signedPreKey = ECKeyPair.generate()
        val kyberPreKey = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
        val identityPrivateKey: ECPrivateKey = store.identityKeyPair.privateKey
        // Each signature covers the serialized public key, so a peer can check it against the
        // identity key carried in the same bundle.
        val signature = identityPrivateKey.calculateSignature(
            signedPreKey.publicKey.serialize(),
        )
        val kyberSignature = identityPrivateKey.calculateSignature(
            kyberPreKey.publicKey.serialize(),
        )
        val oneTimePreKeyId = nextPreKeyId()
        val signedPreKeyId = nextPreKeyId()
        val kyberPreKeyId = nextPreKeyId()
        // The signed and Kyber records share this one timestamp, so both carry the same creation
        // time.
        val createdAtEpochMillis = nowEpochMillis()

        store.storePreKey(
            oneTimePreKeyId,
            PreKeyRecord(oneTimePreKeyId, oneTimePreKey),
        )
        store.storeSignedPreKey(
            signedPreKeyId,
            SignedPreKeyRecord(
                signedPreKeyId,
                createdAtEpochMillis,
                signedPreKey,
                signature,
            ),
        )
        store.storeKyberPreKey(
            kyberPreKeyId,
            KyberPreKeyRecord(
                kyberPreKeyId,
                createdAtEpochMillis,
                kyberPreKey,
                kyberSignature,
            ),
        )

        // The signatures are copied so that the returned bundle does not share arrays with the
        // records saved above.
        return SerializedSignalPreKeyBundle(
            registrationId = store.localRegistrationId,
            deviceId = deviceId,
            oneTimePreKeyId = oneTimePreKeyId,
            oneTimePreKeyPublic = oneTimePreKey.publicKey.serialize(),
            signedPreKeyId = signedPreKeyId,
            signedPreKeyPublic = signedPreKey.publicKey.serialize(),
            signedPreKeySignature = signature.copyOf(),
            identityKey = store.identityKeyPair.publicKey.serialize(),
            kyberPreKeyId = kyberPreKeyId,
            kyberPreKeyPublic = kyberPreKey.publicKey.serialize(),
            kyberPreKeySignature = kyberSignature.copyOf(),
        )
    }

    /**
     * Ids are drawn from zero up to, but not including, Medium.MAX_VALUE.
     */
    private fun nextPreKeyId(): Int =
        secureRandom.nextInt(Medium.MAX_VALUE)
}
