/*
 * Immutable state of an in-progress device link that advances from challenge to key generation,
 * proof and completion attempt. Each transition builds a new instance, so init re-checks every
 * rule and throws IllegalArgumentException on an out-of-order step.
 */
package com.taltavex.core.network

import com.taltavex.core.identity.DeviceBindingPublicKeyFingerprint

class PendingDeviceLink internal constructor(
    val transcript: DeviceLinkTranscript,
    val metadata: AndroidDeviceClientMetadata,
    val idempotencyKey: String,
    val challenge: DeviceLinkChallenge? = null,
    val keyGenerationStarted: Boolean = false,
    val proof: DeviceEnrollmentCompleteRequest? = null,
    val completionAttempted: Boolean = false,
) {
    /**
     * Null without a proof; recomputed from the proof's public key on each read.
     */
    val publicKeySha256: String?
        get() = proof?.let { DeviceBindingPublicKeyFingerprint.sha256Hex(it.publicKeySpki) }

    init {
        // Allows 8 to 128 letters, digits, underscores or hyphens, so a 7-character key throws.
        require(Regex("[a-zA-Z0-9_-]{8,128}").matches(idempotencyKey))
        require(metadata.appVersionName.isNotBlank() && metadata.appVersionName.length <= 64 && metadata.appVersionCode > 0)
        require(metadata.osApiLevel >= 28 && metadata.manufacturer.isNotBlank() && metadata.manufacturer.length <= 128 && metadata.model.isNotBlank() && metadata.model.length <= 128)
        // Each stage needs the one before it: the challenge scope must match the transcript, key
        // generation needs a challenge, a proof needs key generation, and a completion attempt
        // needs a proof.
        require(challenge == null || challenge.scope == transcript.scope)
        require(!keyGenerationStarted || challenge != null)
        require(proof == null || keyGenerationStarted)
        require(!completionAttempted || proof != null)
        proof?.let {
            // The proof must echo this link's idempotency key, link id and metadata, so a proof
            // from another attempt is refused.
            require(it.protocolVersion == "RAVEN_DEVICE_ENROLLMENT_V1" && it.idempotencyKey == idempotencyKey && it.challengeId == transcript.scope.linkId && it.metadata == metadata)
            // Upper bounds are exclusive: key 64-1024 bytes, signature 48-256, and 1 to 8
            // certificates of 128-16384 bytes each.
            require(it.publicKeySpki.size in 64..<1025)
            require(it.challengeSignature.size in 48..<257)
            require(it.attestationCertificateChainDer.size in 1..<9)
            require(it.attestationCertificateChainDer.all { certificate -> certificate.size in 128..<16385 })
        }
    }

    /**
     * Keeps the other flags; a challenge for another scope throws in init.
     */
    internal fun withChallenge(value: DeviceLinkChallenge): PendingDeviceLink =
        PendingDeviceLink(transcript, metadata, idempotencyKey, value, keyGenerationStarted, proof, completionAttempted)

    internal fun generating(): PendingDeviceLink = PendingDeviceLink(
        transcript = transcript,
        metadata = metadata,
        idempotencyKey = idempotencyKey,
        challenge = challenge,
        keyGenerationStarted = true,
        proof = proof,
        completionAttempted = completionAttempted,
    )

    /**
     * Also sets keyGenerationStarted so a proof can be attached, but init still requires a
     * challenge.
     */
    internal fun withProof(value: DeviceEnrollmentCompleteRequest): PendingDeviceLink = PendingDeviceLink(
        transcript = transcript,
        metadata = metadata,
        idempotencyKey = idempotencyKey,
        challenge = challenge,
        keyGenerationStarted = true,
        proof = value,
        completionAttempted = completionAttempted,
    )

    internal fun attemptingCompletion(): PendingDeviceLink = PendingDeviceLink(
        transcript = transcript,
        metadata = metadata,
        idempotencyKey = idempotencyKey,
        challenge = challenge,
        keyGenerationStarted = true,
        proof = proof,
        completionAttempted = true,
    )

    override fun toString(): String = "PendingDeviceLink([REDACTED])"
}
