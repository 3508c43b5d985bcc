// Stand-in for the RAVEN backend (see BackendStandIn.kt): the server side of Android key attestation, which
// core/network declares (AndroidKeyAttestationVerifier) but does not implement.
// It checks that each certificate is signed by the next, that the leaf holds the submitted key and that the
// leaf's KeyDescription (OID 1.3.6.1.4.1.11129.2.1.17) carries the challenge nonce, then reads the security
// level, the root of trust (verified boot on a locked device) and the attesting app (package and signing-key
// digest). A chain whose root is not among raven.backend.attestationRoots (a PEM file, e.g. Google's attestation
// roots) proves nothing more than a software key. Settings: raven.backend.appPackage (default the app's id),
// raven.backend.appSignatureSha256 (comma-separated hex digests of the app's signing certificate). The settings are
// read at each check, so a test may set them after the JVM's one stand-in has started.
package com.taltavex.stubs.backend

import com.taltavex.app.BuildConfig
import com.taltavex.core.network.AndroidKeyAttestationTrust
import com.taltavex.core.network.AndroidKeyAttestationVerificationResult
import com.taltavex.core.network.AndroidKeyAttestationVerifier
import com.taltavex.core.network.ServerAttestedSecurityLevel
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.security.MessageDigest
import java.security.PublicKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class KeyAttestationCheck(
    private val trustedRoots: () -> List<PublicKey> = {
        System.getProperty("raven.backend.attestationRoots")
            ?.let { path -> FileInputStream(path).use { CertificateFactory.getInstance("X.509").generateCertificates(it) } }
            ?.map { it.publicKey }.orEmpty()
    },
    private val appPackage: () -> String = { System.getProperty("raven.backend.appPackage", BuildConfig.APPLICATION_ID) },
    private val appSignatureDigests: () -> Set<String> = {
        System.getProperty("raven.backend.appSignatureSha256", "")
            .split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
    },
) : AndroidKeyAttestationVerifier {
    override suspend fun verify(
        certificateChainDer: List<ByteArray>,
        expectedChallenge: ByteArray,
        submittedPublicKeySpki: ByteArray,
    ): AndroidKeyAttestationVerificationResult {
        val chain = try {
            val factory = CertificateFactory.getInstance("X.509")
            certificateChainDer.map { factory.generateCertificate(ByteArrayInputStream(it)) as X509Certificate }
        } catch (invalid: Exception) {
            return AndroidKeyAttestationVerificationResult.Rejected("CERTIFICATE_INVALID")
        }
        chain.forEachIndexed { index, certificate ->
            val issuer = chain.getOrElse(index + 1) { certificate }
            if (runCatching { certificate.verify(issuer.publicKey) }.isFailure) {
                return AndroidKeyAttestationVerificationResult.Rejected("CHAIN_INVALID")
            }
        }
        if (!MessageDigest.isEqual(chain.first().publicKey.encoded, submittedPublicKeySpki)) {
            return AndroidKeyAttestationVerificationResult.Rejected("KEY_MISMATCH")
        }
        val extension = chain.first().getExtensionValue("1.3.6.1.4.1.11129.2.1.17")
            ?: return AndroidKeyAttestationVerificationResult.Rejected("ATTESTATION_MISSING")
        return try {
            // KeyDescription: version, attestationSecurityLevel, keyMint version and level, attestationChallenge,
            // uniqueId, softwareEnforced, hardwareEnforced.
            val description = Der.read(Der.read(extension).single().content).single().children()
            if (!MessageDigest.isEqual(description[4].content, expectedChallenge)) {
                return AndroidKeyAttestationVerificationResult.Rejected("CHALLENGE_MISMATCH")
            }
            val level = when (description[1].integer()) {
                1 -> ServerAttestedSecurityLevel.TRUSTED_ENVIRONMENT
                2 -> ServerAttestedSecurityLevel.STRONGBOX
                else -> ServerAttestedSecurityLevel.SOFTWARE
            }
            val software = description[6].children()
            val hardware = description[7].children()
            // RootOfTrust [704]: verifiedBootKey, deviceLocked, verifiedBootState (0 = Verified), ...
            val rootOfTrust = hardware.tagged(704)?.children()
            val verifiedBoot = rootOfTrust != null && rootOfTrust[1].content.singleOrNull()?.toInt() != 0 &&
                rootOfTrust[2].integer() == 0
            // AttestationApplicationId [709]: an OCTET STRING holding { SET OF { packageName, version }, SET OF digest }.
            val application = (software.tagged(709) ?: hardware.tagged(709))
                ?.let { Der.read(it.content).single().children() }
            val appPackage = appPackage()
            val appSignatureDigests = appSignatureDigests()
            val appIdentityVerified = application != null &&
                application[0].children().any { it.children()[0].content.decodeToString() == appPackage } &&
                application[1].children().any { digest -> digest.content.joinToString("") { "%02x".format(it) } in appSignatureDigests }
            val rooted = trustedRoots().any { it == chain.last().publicKey }
            AndroidKeyAttestationVerificationResult.Verified(
                if (rooted) {
                    AndroidKeyAttestationTrust(level, verifiedBoot, appIdentityVerified)
                } else {
                    AndroidKeyAttestationTrust(ServerAttestedSecurityLevel.SOFTWARE, verifiedBoot = false, appIdentityVerified = false)
                },
            )
        } catch (malformed: RuntimeException) {
            AndroidKeyAttestationVerificationResult.Rejected("ATTESTATION_MALFORMED")
        }
    }

    private fun List<Der>.tagged(number: Int): Der? =
        firstOrNull { it.contextSpecific && it.number == number }?.let { Der.read(it.content).single() }
}

/** One DER element: its tag class and number and its content octets. */
private class Der(val contextSpecific: Boolean, val number: Int, val content: ByteArray) {
    fun children(): List<Der> = read(content)

    fun integer(): Int = content.fold(0) { value, byte -> (value shl 8) or (byte.toInt() and 0xff) }

    companion object {
        fun read(bytes: ByteArray): List<Der> {
            val elements = mutableListOf<Der>()
            var position = 0
            fun next(): Int = bytes[position++].toInt() and 0xff
            while (position < bytes.size) {
                val first = next()
                var number = first and 0x1f
                if (number == 0x1f) {
                    number = 0
                    do {
                        val part = next()
                        number = (number shl 7) or (part and 0x7f)
                    } while (part and 0x80 != 0)
                }
                var length = next()
                if (length and 0x80 != 0) {
                    val octets = length and 0x7f
                    require(octets in 1..3)
                    length = 0
                    repeat(octets) { length = (length shl 8) or next() }
                }
                require(position + length <= bytes.size)
                elements += Der(first and 0xc0 == 0x80, number, bytes.copyOfRange(position, position + length))
                position += length
            }
            return elements
        }
    }
}
