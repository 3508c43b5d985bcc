/*
 * STAND-IN for Android's "AndroidKeyStore" JCA provider, which is secure hardware that Robolectric
 * lacks. Keys are generated in software and kept in memory for the test process: AES secret keys
 * (KeyGenerator "AES") and EC key pairs (KeyPairGenerator "EC"), each described by a
 * KeyGenParameterSpec. By default it is a device without key attestation: an EC key gets a
 * one-certificate chain, self-signed with the new key, which carries its public key. Installed with
 * attesting = true it is a device with a TEE: an EC key whose spec carries an attestation challenge
 * gets the chain [leaf, attestationRoot], the leaf an X.509 v3 certificate of its public key with the
 * KeyDescription extension (OID 1.3.6.1.4.1.11129.2.1.17: security level TrustedEnvironment, the
 * challenge, a RootOfTrust of a locked device with verified boot, and the AttestationApplicationId of
 * this app, BuildConfig.APPLICATION_ID, signed by a certificate whose SHA-256 is appSignatureSha256),
 * signed by the stand-in's attestation root key, made once per process as a device's is made at its
 * factory. A backend trusts that root as it trusts Google's (the backend stand-in's
 * raven.backend.attestationRoots and raven.backend.appSignatureSha256). StrongBox is refused, as on a
 * device without one. Only test setup registers it (install()); the app never does.
 */
package com.taltavex.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import com.taltavex.app.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Software stand-in for AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", StandInKeyStore::class.java.name)
        put("KeyGenerator.AES", StandInAesKeyGenerator::class.java.name)
        put("KeyPairGenerator.EC", StandInEcKeyPairGenerator::class.java.name)
    }

    internal class Entry(val key: Key, val chain: Array<Certificate>?, val created: Date = Date())

    companion object {
        internal val entries = ConcurrentHashMap<String, Entry>()

        /** Whether EC keys made with an attestation challenge are attested, as on a device with a TEE. */
        @Volatile
        internal var attesting = false

        internal val rootKeys: KeyPair by lazy { newEcKeyPair(ECGenParameterSpec("secp256r1")) }

        /** The root that signs the stand-in's attestations (self-signed, a CA), one per process. */
        val attestationRoot: X509Certificate by lazy {
            certificate(ROOT_NAME, rootKeys.public, ROOT_NAME, rootKeys.private, ca = true)
        }

        /** SHA-256 of the certificate the app is signed with (a stand-in signer, one per process). */
        internal val appSignatureDigest: ByteArray by lazy {
            val signer = newEcKeyPair(ECGenParameterSpec("secp256r1"))
            MessageDigest.getInstance("SHA-256").digest(selfSigned(signer, "CN=RAVEN stand-in app signer").encoded)
        }

        /** [appSignatureDigest] in lowercase hex, as attestations name the app's signature. */
        val appSignatureSha256: String get() = appSignatureDigest.joinToString("") { "%02x".format(it) }

        /**
         * Registers a fresh provider with an empty store, replacing one a previous test left; with [attesting],
         * the device has a TEE that attests its EC keys.
         */
        fun install(attesting: Boolean = false) {
            Security.removeProvider("AndroidKeyStore")
            entries.clear()
            this.attesting = attesting
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}

class StandInKeyStore : KeyStoreSpi() {
    private val entries get() = AndroidKeyStoreStandIn.entries

    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        require(stream == null) { "AndroidKeyStore loads from no stream" }
    }

    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)

    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain?.clone()

    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.firstOrNull()

    override fun engineDeleteEntry(alias: String) {
        entries.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

    override fun engineSize(): Int = entries.size

    override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created

    override fun engineGetCertificateAlias(cert: Certificate): String? =
        entries.entries.firstOrNull { it.value.chain?.firstOrNull() == cert }?.key

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
        throw UnsupportedOperationException("Keys are only generated inside this stand-in")

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
        throw UnsupportedOperationException("Keys are only generated inside this stand-in")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("Certificates are only generated inside this stand-in")

    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("AndroidKeyStore stores to no stream")
}

class StandInAesKeyGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = requireSpec(params)
    }

    override fun engineInit(random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")

    override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")

    override fun engineGenerateKey(): SecretKey {
        val spec = checkNotNull(spec) { "Not initialized" }
        val key = KeyGenerator.getInstance("AES").apply { init(if (spec.keySize > 0) spec.keySize else 256) }.generateKey()
        AndroidKeyStoreStandIn.entries[spec.keystoreAlias] = AndroidKeyStoreStandIn.Entry(key, null)
        return key
    }
}

class StandInEcKeyPairGenerator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = requireSpec(params)
    }

    override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")

    override fun generateKeyPair(): KeyPair {
        val spec = checkNotNull(spec) { "Not initialized" }
        val pair = newEcKeyPair(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
        val challenge = spec.attestationChallenge
        val chain: Array<Certificate> = if (AndroidKeyStoreStandIn.attesting && challenge != null) {
            arrayOf(attested(pair, "CN=Android Keystore Key", challenge), AndroidKeyStoreStandIn.attestationRoot)
        } else {
            arrayOf(selfSigned(pair, "CN=${spec.keystoreAlias}"))
        }
        AndroidKeyStoreStandIn.entries[spec.keystoreAlias] = AndroidKeyStoreStandIn.Entry(pair.private, chain)
        return pair
    }
}

private fun newEcKeyPair(parameters: AlgorithmParameterSpec): KeyPair =
    KeyPairGenerator.getInstance("EC").apply { initialize(parameters) }.generateKeyPair()

private const val ROOT_NAME = "CN=RAVEN stand-in attestation root"

/** The digest of the key this device's boot image is verified with (random, one per process). */
private val verifiedBootKey: ByteArray by lazy { ByteArray(32).also(SecureRandom()::nextBytes) }

/**
 * The attestation of [pair]'s key, signed by the stand-in root: a KeyDescription as a TEE (KeyMint 1.0) writes
 * it, with the AttestationApplicationId in softwareEnforced (the keystore service adds it) and the RootOfTrust in
 * hardwareEnforced.
 */
private fun attested(pair: KeyPair, subject: String, challenge: ByteArray): Certificate {
    val trustedEnvironment = der(0x0A, byteArrayOf(1))
    val keyMintVersion = der(0x02, byteArrayOf(100))
    val packageInfo = der(0x30, der(0x04, BuildConfig.APPLICATION_ID.encodeToByteArray()) + der(0x02, BigInteger.valueOf(BuildConfig.VERSION_CODE.toLong()).toByteArray()))
    val signatureDigest = der(0x04, AndroidKeyStoreStandIn.appSignatureDigest)
    val applicationId = der(0x30, der(0x31, packageInfo) + der(0x31, signatureDigest))
    // RootOfTrust: verifiedBootKey, deviceLocked TRUE, verifiedBootState Verified (0), verifiedBootHash.
    val rootOfTrust = der(0x30, der(0x04, verifiedBootKey) + der(0x01, byteArrayOf(-1)) + der(0x0A, byteArrayOf(0)) + der(0x04, verifiedBootKey))
    val description = der(
        0x30,
        keyMintVersion + trustedEnvironment + keyMintVersion + trustedEnvironment + der(0x04, challenge) + der(0x04, ByteArray(0)) +
            der(0x30, der(0xBF8545, der(0x04, applicationId))) + der(0x30, der(0xBF8540, rootOfTrust)),
    )
    val extension = der(0x30, der(0x06, byteArrayOf(0x2B, 0x06, 0x01, 0x04, 0x01, 0xD6.toByte(), 0x79, 0x02, 0x01, 0x11)) + der(0x04, description))
    return certificate(subject, pair.public, ROOT_NAME, AndroidKeyStoreStandIn.rootKeys.private, extensions = extension)
}

private fun requireSpec(params: AlgorithmParameterSpec?): KeyGenParameterSpec {
    require(params is KeyGenParameterSpec) { "A KeyGenParameterSpec is required" }
    if (params.isStrongBoxBacked) throw StrongBoxUnavailableException()
    return params
}

/** A version 1 X.509 certificate for the pair's public key, signed with its private key (ECDSA with SHA-256). */
private fun selfSigned(pair: KeyPair, commonName: String): X509Certificate =
    certificate(commonName, pair.public, commonName, pair.private)

/**
 * An X.509 certificate of [publicKey] for [subject], issued by [issuer] and signed with its key [signer] (ECDSA
 * with SHA-256): version 1, or version 3 when it is a CA (basicConstraints) or carries [extensions] (a DER
 * Extension).
 */
private fun certificate(
    subject: String,
    publicKey: PublicKey,
    issuer: String,
    signer: PrivateKey,
    ca: Boolean = false,
    extensions: ByteArray? = null,
): X509Certificate {
    val ecdsaWithSha256 = der(0x30, byteArrayOf(0x06, 0x08, 0x2A, 0x86.toByte(), 0x48, 0xCE.toByte(), 0x3D, 0x04, 0x03, 0x02))
    fun name(commonName: String) =
        der(0x30, der(0x31, der(0x30, byteArrayOf(0x06, 0x03, 0x55, 0x04, 0x03) + der(0x0C, commonName.substringAfter("CN=").encodeToByteArray()))))
    val time = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val now = System.currentTimeMillis()
    val validity = der(0x30, der(0x17, time.format(Date(now - 60_000)).encodeToByteArray()) + der(0x17, time.format(Date(now + 3_650L * 86_400_000)).encodeToByteArray()))
    val serial = der(0x02, BigInteger(63, SecureRandom()).add(BigInteger.ONE).toByteArray())
    // basicConstraints, critical, cA TRUE.
    val basicConstraints = der(0x30, byteArrayOf(0x06, 0x03, 0x55, 0x1D, 0x13) + der(0x01, byteArrayOf(-1)) + der(0x04, der(0x30, der(0x01, byteArrayOf(-1)))))
    val extensionList = (if (ca) basicConstraints else ByteArray(0)) + (extensions ?: ByteArray(0))
    val version3 = if (extensionList.isEmpty()) ByteArray(0) else der(0xA0, der(0x02, byteArrayOf(2)))
    val tail = if (extensionList.isEmpty()) ByteArray(0) else der(0xA3, der(0x30, extensionList))
    val tbs = der(0x30, version3 + serial + ecdsaWithSha256 + name(issuer) + validity + name(subject) + publicKey.encoded + tail)
    val signature = Signature.getInstance("SHA256withECDSA").run {
        initSign(signer)
        update(tbs)
        sign()
    }
    val encoded = der(0x30, tbs + ecdsaWithSha256 + der(0x03, byteArrayOf(0) + signature))
    return CertificateFactory.getInstance("X.509").generateCertificate(encoded.inputStream()) as X509Certificate
}

/** One DER element: tag (one octet, or three for a context tag such as [704], 0xBF8540), definite length, content. */
private fun der(tag: Int, content: ByteArray): ByteArray {
    val out = ByteArrayOutputStream()
    if (tag > 0xFF) {
        out.write(tag shr 16)
        out.write(tag shr 8)
    }
    out.write(tag)
    if (content.size < 0x80) {
        out.write(content.size)
    } else {
        val length = BigInteger.valueOf(content.size.toLong()).toByteArray().dropWhile { it == 0.toByte() }
        out.write(0x80 or length.size)
        length.forEach { out.write(it.toInt()) }
    }
    out.write(content)
    return out.toByteArray()
}
