/*
 * Contract for checking a DER certificate chain against an expected challenge and a submitted SPKI
 * public key.
 */
package com.taltavex.core.network

interface AndroidKeyAttestationVerifier {
    suspend fun verify(
        certificateChainDer: List<ByteArray>,
        expectedChallenge: ByteArray,
        submittedPublicKeySpki: ByteArray,
    ): AndroidKeyAttestationVerificationResult
}
