/*
 * Holds a safety number binding two device parties and checks scanned QR payloads against it.
 * Instances come only from create, which copies the party list and digest so the caller's later
 * changes have no effect. init then requires exactly two parties and a 64-byte digest.
 * DeviceVerificationParty and requireFingerprint validate the identity fields when a party is
 * built.
 */
package com.taltavex.core.protocol

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

class DeviceSafetyNumber private constructor(
    val display: String,
    val qrPayload: String,
    val parties: List<DeviceVerificationParty>,
    private val digest: ByteArray,
) {
    init {
        require(parties.size == 2) { "A device safety number must bind exactly two parties" }
        require(digest.size == SAFETY_DIGEST_BYTES) { "Invalid safety digest size" }
    }

    fun matchesQrPayload(payload: String): Boolean {
        val parsed = runCatching { RavenDeviceVerification.parseQrPayload(payload) }.getOrNull() ?: return false
        // Any parse failure gives false. Parties are compared as lists, so their order matters.
        // MessageDigest.isEqual compares the digests without stopping at the first differing byte.
        return parsed.parties == parties && MessageDigest.isEqual(parsed.digest, digest)
    }

    /**
     * qrPayload and digest are left out of the text.
     */
    override fun toString(): String =
        "DeviceSafetyNumber(display=$display, parties=$parties)"

    /**
     * A copy is returned, so callers cannot change the stored digest.
     */
    internal fun digestCopy(): ByteArray = digest.copyOf()

    companion object {
        internal fun create(
            display: String,
            qrPayload: String,
            parties: List<DeviceVerificationParty>,
            digest: ByteArray,
        ): DeviceSafetyNumber = DeviceSafetyNumber(display, qrPayload, parties.toList(), digest.copyOf())
    }
}

data class DeviceVerificationParty(
    val accountId: String,
    val deviceId: Int,
    val identityFingerprintSha256: String,
) {
    init {
        require(accountId.isNotBlank() && accountId.length <= 128) {
            "Verification account id must be 1-128 characters"
        }
        require(accountId.toByteArray(StandardCharsets.UTF_8).size <= MAX_ACCOUNT_UTF8_BYTES) {
            "Verification account id is too large"
        }
        require(deviceId > 0) { "Verification device id must be positive" }
        requireFingerprint(identityFingerprintSha256)
    }
}

internal fun requireFingerprint(value: String) {
    // Uppercase hex is rejected, so "AB..." fails where "ab..." passes.
    require(value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }) {
        "Identity fingerprint must be lowercase SHA-256 hex"
    }
}

private const val SAFETY_DIGEST_BYTES = 64

private const val MAX_ACCOUNT_UTF8_BYTES = 512
