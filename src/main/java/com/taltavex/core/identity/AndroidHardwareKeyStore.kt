/*
 * Manages an EC P-256 signing key in AndroidKeyStore that binds the device. It creates the key
 * with an attestation challenge, reads it back as a descriptor holding the public key and security
 * level, signs payloads, exports the attestation certificate chain and deletes entries. Every
 * overridden method runs under one lock held in the companion object, so calls from all instances
 * are serialized. Each call reloads the key store instead of caching it. Creation asks for
 * StrongBox first and retries without it, and that outcome becomes a hint where the OS cannot
 * report StrongBox itself.
 */
package com.taltavex.core.identity

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class AndroidHardwareKeyStore(
    private val keyAlias: HardwareKeyAlias = RavenDeviceKeyAliases.DeviceBindingV1,
) : HardwareKeyStore {
    override suspend fun generateDeviceBindingKey(
        attestationChallenge: ByteArray,
    ): HardwareKeyDescriptor = synchronized(operationLock) {
        validateAttestationChallenge(attestationChallenge)
        val keyStore = loadKeyStore()
        // An existing key is never replaced; callers must delete it first.
        if (keyStore.containsAlias(keyAlias.value)) {
            throw DeviceBindingKeyAlreadyExistsException()
        }
        // Fall back to a non-StrongBox key when the device has no StrongBox.
        val isStrongBoxBacked = try {
            // The result is recorded as true only if generation with StrongBox requested returns
            // normally.
            generateKeyPair(keyAlias, attestationChallenge, requestStrongBox = true)
            true
        } catch (_: StrongBoxUnavailableException) {
            generateKeyPair(keyAlias, attestationChallenge, requestStrongBox = false)
            false
        }

        // A fresh key store instance reads the new entry back; a null here means the alias was not
        // found right after generation.
        describeKey(loadKeyStore(), keyAlias, isStrongBoxBacked)
            ?: throw DeviceBindingKeyUnavailableException(
                "AndroidKeyStore generated the RAVEN device-binding key but it could not be read back",
            )
    }

    override suspend fun getDeviceBindingKey(): HardwareKeyDescriptor? = synchronized(operationLock) {
        // With a null hint, devices before S report a hardware key as TRUSTED_ENVIRONMENT even if
        // it was created in StrongBox.
        describeKey(loadKeyStore(), keyAlias, strongBoxCreationHint = null)
    }

    override suspend fun sign(alias: HardwareKeyAlias, data: ByteArray): ByteArray = synchronized(operationLock) {
        // An empty payload is rejected before the key store is touched. A missing key throws from
        // loadPrivateKey outside the try, so only signing failures are wrapped.
        require(data.isNotEmpty()) { "Signing payload must not be empty" }
        val privateKey = loadPrivateKey(alias)
        try {
            Signature.getInstance(SIGNATURE_ALGORITHM).run {
                initSign(privateKey)
                update(data)
                sign()
            }
        } catch (error: Exception) {
            throw DeviceBindingKeyUnavailableException(
                "Failed to sign a RAVEN device-binding challenge",
                error,
            )
        }
    }

    override suspend fun getAttestationCertificateChain(alias: HardwareKeyAlias): List<ByteArray> = synchronized(operationLock) {
        val chain = loadKeyStore().getCertificateChain(alias.value)
            ?: throw DeviceBindingKeyUnavailableException(
                "No Android key-attestation certificate chain exists for ${alias.value}",
            )
        if (chain.isEmpty()) {
            throw DeviceBindingKeyUnavailableException(
                "Android returned an empty attestation certificate chain for ${alias.value}",
            )
        }
        // Copies the encoded bytes of each certificate, keeping the order the key store returned.
        chain.map { certificate -> certificate.encoded.copyOf() }
    }

    override suspend fun delete(alias: HardwareKeyAlias) {
        synchronized(operationLock) {
            val keyStore = loadKeyStore()
            // Deleting an absent alias is a no-op.
            if (keyStore.containsAlias(alias.value)) {
                keyStore.deleteEntry(alias.value)
            }
        }
    }

    private fun generateKeyPair(
        alias: HardwareKeyAlias,
        challenge: ByteArray,
        requestStrongBox: Boolean,
    ) {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEY_STORE)
        // The key may only sign and verify, with SHA-256 as its digest. The challenge is copied so
        // later changes by the caller do not alter the spec.
        val builder = KeyGenParameterSpec.Builder(
            alias.value,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec(EC_CURVE))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAttestationChallenge(challenge.copyOf())
        if (requestStrongBox) {
            builder.setIsStrongBoxBacked(true)
        }
        generator.initialize(builder.build())
        generator.generateKeyPair()
    }

    private fun describeKey(
        keyStore: KeyStore,
        alias: HardwareKeyAlias,
        strongBoxCreationHint: Boolean?,
    ): HardwareKeyDescriptor? {
        // Returns null only when the alias is absent; an entry without a private key or without a
        // certificate throws instead.
        if (!keyStore.containsAlias(alias.value)) {
            return null
        }

        val privateKey = keyStore.getKey(alias.value, null) as? PrivateKey
            ?: throw DeviceBindingKeyUnavailableException(
                "RAVEN device-binding private key is not available from AndroidKeyStore",
            )
        // Takes the public key from the certificate stored for the alias, in its standard encoded
        // form.
        val publicKey = keyStore.getCertificate(alias.value)?.publicKey?.encoded
            ?: throw DeviceBindingKeyUnavailableException(
                "RAVEN device-binding public key certificate is missing",
            )
        val securityLevel = resolveSecurityLevel(privateKey, strongBoxCreationHint)
        return HardwareKeyDescriptor(
            alias = alias,
            publicKeySpki = publicKey.copyOf(),
            securityLevel = securityLevel,
        )
    }

    private fun resolveSecurityLevel(
        privateKey: PrivateKey,
        strongBoxCreationHint: Boolean?,
    ): HardwareSecurityLevel {
        // Any failure to read KeyInfo yields UNKNOWN rather than an error.
        val keyInfo = try {
            val factory = KeyFactory.getInstance(privateKey.algorithm, ANDROID_KEY_STORE)
            factory.getKeySpec(privateKey, KeyInfo::class.java)
        } catch (_: Exception) {
            return HardwareSecurityLevel.UNKNOWN
        }

        // From Android 12 (S) onward, KeyInfo states the level directly, so the creation hint is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return when (keyInfo.securityLevel) {
                KeyProperties.SECURITY_LEVEL_SOFTWARE -> HardwareSecurityLevel.SOFTWARE
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> HardwareSecurityLevel.TRUSTED_ENVIRONMENT
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> HardwareSecurityLevel.STRONGBOX
                else -> HardwareSecurityLevel.UNKNOWN
            }
        }

        // A key outside secure hardware is reported as SOFTWARE whatever the hint says.
        if (!keyInfo.isInsideSecureHardware) {
            return HardwareSecurityLevel.SOFTWARE
        }
        // Older releases cannot report StrongBox, so rely on how the key was requested.
        return if (strongBoxCreationHint == true) {
            HardwareSecurityLevel.STRONGBOX
        } else {
            HardwareSecurityLevel.TRUSTED_ENVIRONMENT
        }
    }

    private fun loadPrivateKey(alias: HardwareKeyAlias): PrivateKey =
        loadKeyStore().getKey(alias.value, null) as? PrivateKey
            ?: throw DeviceBindingKeyUnavailableException("RAVEN device-binding key ${alias.value} does not exist")

    /**
     * load(null) must run before the AndroidKeyStore instance can be queried.
     */
    private fun loadKeyStore(): KeyStore =
        KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }

    private fun validateAttestationChallenge(challenge: ByteArray) {
        // Accepts 16 to 128 bytes inclusive; a challenge of 15 or 129 bytes throws
        // IllegalArgumentException.
        require(challenge.size in MIN_ATTESTATION_CHALLENGE_BYTES until MAX_ATTESTATION_CHALLENGE_BYTES + 1) {
            "Attestation challenge must be between $MIN_ATTESTATION_CHALLENGE_BYTES and $MAX_ATTESTATION_CHALLENGE_BYTES bytes"
        }
    }

    private companion object {
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val EC_CURVE = "secp256r1"
        const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
        const val MIN_ATTESTATION_CHALLENGE_BYTES = 16
        const val MAX_ATTESTATION_CHALLENGE_BYTES = 128
        /**
         * It lives in the companion object, so every instance in the process shares it.
         */
        val operationLock = Any()
    }
}
