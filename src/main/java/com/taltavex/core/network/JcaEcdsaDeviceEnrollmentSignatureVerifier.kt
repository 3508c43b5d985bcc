/*
 * Checks a SHA-256 ECDSA signature over a payload, using an EC public key encoded as X.509
 * SubjectPublicKeyInfo.
 */
package com.taltavex.core.network

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

class JcaEcdsaDeviceEnrollmentSignatureVerifier : DeviceEnrollmentSignatureVerifier {
    override fun verify(
        publicKeySpki: ByteArray,
        payload: ByteArray,
        signatureDer: ByteArray,
    ): Boolean = runCatching {
        val publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKeySpki))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey)
            update(payload)
            verify(signatureDer)
        }
    }.getOrDefault(false)
}
