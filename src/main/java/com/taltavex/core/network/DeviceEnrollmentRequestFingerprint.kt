/*
 * Produces a stable SHA-256 digest of an enrollment completion request by feeding each field to
 * one MessageDigest in a fixed order. Every field is length-prefixed, numbers are hashed as
 * decimal strings, and the security level is hashed by its enum name.
 */
package com.taltavex.core.network

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

public object DeviceEnrollmentRequestFingerprint {
    public fun sha256(request: DeviceEnrollmentCompleteRequest): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.updatePart(request.protocolVersion)
        digest.updatePart(request.challengeId)
        digest.updatePart(request.publicKeySpki)
        digest.updatePart(request.challengeSignature)
        // Certificates are hashed in list order, so reordering the chain changes the digest.
        request.attestationCertificateChainDer.forEach { certificate -> digest.updatePart(certificate) }
        digest.updatePart(request.metadata.appVersionName)
        digest.updatePart(request.metadata.appVersionCode.toString())
        digest.updatePart(request.metadata.osApiLevel.toString())
        digest.updatePart(request.metadata.manufacturer)
        digest.updatePart(request.metadata.model)
        // Renaming an enum constant changes the digest even when the request is otherwise
        // identical.
        digest.updatePart(request.clientReportedSecurityLevel.name)
        return digest.digest()
    }

    private fun MessageDigest.updatePart(value: String) {
        updatePart(value.toByteArray(StandardCharsets.UTF_8))
    }

    // Length-prefixed so that adjacent parts cannot be shifted into one another.
    private fun MessageDigest.updatePart(value: ByteArray) {
        // ByteBuffer writes the length as four big-endian bytes. For example, "ab","c" hashes
        // 00000002 'a' 'b' 00000001 'c', while "a","bc" hashes 00000001 'a' 00000002 'b' 'c'.
        update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(value.size).array())
        update(value)
    }
}
