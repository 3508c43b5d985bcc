/*
 * Builds device-enrollment proofs by signing a challenge with a hardware-held device-binding key
 * and bundling the public key, signature, attestation chain and security level. Each proof path
 * first rejects expired challenges using the injected clock. It then either generates a new key,
 * passing the challenge nonce as the attestation challenge, or reuses the existing key, optionally
 * pinned to a SHA-256 fingerprint. All key state lives in the HardwareKeyStore.
 */
package com.taltavex.core.identity

class DeviceEnrollmentProofFactory(
    private val hardwareKeyStore: HardwareKeyStore,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
) {
    suspend fun create(
        challenge: DeviceEnrollmentChallenge,
    ): DeviceEnrollmentProofResult {
        return createFresh(challenge)
    }

    suspend fun createFresh(
        challenge: DeviceEnrollmentChallenge,
    ): DeviceEnrollmentProofResult {
        // Expiry is inclusive: a challenge expiring at 1000 is rejected when the clock reads 1000,
        // and it returns a result rather than throwing.
        if (nowEpochMillis() >= challenge.expiresAtEpochMillis) {
            return DeviceEnrollmentProofResult.ChallengeExpired
        }

        // An existing key is never replaced here; reuse goes through createUsingCurrentKey.
        if (hardwareKeyStore.getDeviceBindingKey() != null) {
            throw DeviceBindingKeyAlreadyExistsException()
        }

        val key = hardwareKeyStore.generateDeviceBindingKey(attestationChallenge = challenge.nonce)
        return createProof(challenge, key)
    }

    suspend fun createUsingCurrentKey(
        challenge: DeviceEnrollmentChallenge,
        expectedPublicKeySha256: String? = null,
    ): DeviceEnrollmentProofResult {
        if (nowEpochMillis() >= challenge.expiresAtEpochMillis) {
            return DeviceEnrollmentProofResult.ChallengeExpired
        }

        val key = hardwareKeyStore.getDeviceBindingKey()
            ?: throw DeviceBindingKeyUnavailableException("RAVEN device-binding key is missing")
        // A null fingerprint skips the check; otherwise exact string equality is required, so a
        // differently cased hex value counts as a mismatch.
        if (expectedPublicKeySha256 != null) {
            val actualPublicKeySha256 = DeviceBindingPublicKeyFingerprint.sha256Hex(key.publicKeySpki)
            if (actualPublicKeySha256 != expectedPublicKeySha256) {
                throw DeviceBindingKeyFingerprintMismatchException()
            }
        }
        return createProof(challenge, key)
    }

    suspend fun currentDeviceBindingKeyFingerprint(): String? {
        val key = hardwareKeyStore.getDeviceBindingKey() ?: return null
        return DeviceBindingPublicKeyFingerprint.sha256Hex(key.publicKeySpki)
    }

    suspend fun deleteCurrentDeviceBindingKeyIfFingerprint(
        expectedPublicKeySha256: String,
    ): Boolean {
        // Only the length is checked, 64 being the hex length of a SHA-256 digest; any other
        // length throws IllegalArgumentException.
        require(expectedPublicKeySha256.length == 64) {
            "Invalid device-binding key fingerprint"
        }
        // A missing key counts as already deleted.
        val key = hardwareKeyStore.getDeviceBindingKey() ?: return true
        val actualPublicKeySha256 = DeviceBindingPublicKeyFingerprint.sha256Hex(key.publicKeySpki)
        if (actualPublicKeySha256 != expectedPublicKeySha256) {
            return false
        }
        hardwareKeyStore.delete(key.alias)
        // Re-reads the store so true means no device-binding key remains.
        return hardwareKeyStore.getDeviceBindingKey() == null
    }

    private suspend fun createProof(
        challenge: DeviceEnrollmentChallenge,
        key: HardwareKeyDescriptor,
    ): DeviceEnrollmentProofResult.Success {
        val payload = DeviceEnrollmentSigningPayload.create(challenge)
        val signature = hardwareKeyStore.sign(key.alias, payload)
        val attestationCertificateChain = hardwareKeyStore.getAttestationCertificateChain(key.alias)
        // Byte arrays are copied so the proof shares no arrays with the descriptor, signature or
        // chain from the store.
        val proof = DeviceEnrollmentProof(
            challengeId = challenge.id,
            publicKeySpki = key.publicKeySpki.copyOf(),
            challengeSignature = signature.copyOf(),
            attestationCertificateChainDer = attestationCertificateChain.map { certificate ->
                certificate.copyOf()
            },
            securityLevel = key.securityLevel,
        )
        return DeviceEnrollmentProofResult.Success(proof)
    }

}
