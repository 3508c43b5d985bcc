package com.taltavex.core.network

/** Verifies the device's enrollment-key proof after challenge checks pass. */
fun interface DeviceEnrollmentSignatureVerifier {
    /**
     * A false result rejects the request as SignatureInvalid before attestation runs.
     */
    fun verify(publicKeySpki: ByteArray, payload: ByteArray, signatureDer: ByteArray): Boolean
}
