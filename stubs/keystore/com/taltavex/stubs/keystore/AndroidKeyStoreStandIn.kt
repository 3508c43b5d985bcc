/*
 * STAND-IN for Android's "AndroidKeyStore" JCA provider, which is secure hardware that Robolectric
 * lacks. Keys are generated in software and kept in memory for the test process: AES secret keys
 * (KeyGenerator "AES") and EC key pairs (KeyPairGenerator "EC"), each described by a
 * KeyGenParameterSpec. An EC key gets a one-certificate chain, self-signed with the new key, which
 * carries its public key. StrongBox is refused, as on a device without one. Only test setup
 * registers it (install()); the app never does.
 */
package com.taltavex.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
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

        /** Registers a fresh provider with an empty store, replacing one a previous test left. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            entries.clear()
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
        val pair = KeyPairGenerator.getInstance("EC").apply {
            initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
        }.generateKeyPair()
        val certificate = selfSigned(pair, "CN=${spec.keystoreAlias}")
        AndroidKeyStoreStandIn.entries[spec.keystoreAlias] = AndroidKeyStoreStandIn.Entry(pair.private, arrayOf(certificate))
        return pair
    }
}

private fun requireSpec(params: AlgorithmParameterSpec?): KeyGenParameterSpec {
    require(params is KeyGenParameterSpec) { "A KeyGenParameterSpec is required" }
    if (params.isStrongBoxBacked) throw StrongBoxUnavailableException()
    return params
}

/** A version 1 X.509 certificate for the pair's public key, signed with its private key (ECDSA with SHA-256). */
private fun selfSigned(pair: KeyPair, commonName: String): Certificate {
    val ecdsaWithSha256 = der(0x30, byteArrayOf(0x06, 0x08, 0x2A, 0x86.toByte(), 0x48, 0xCE.toByte(), 0x3D, 0x04, 0x03, 0x02))
    val name = der(0x30, der(0x31, der(0x30, byteArrayOf(0x06, 0x03, 0x55, 0x04, 0x03) + der(0x0C, commonName.substringAfter("CN=").encodeToByteArray()))))
    val time = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val now = System.currentTimeMillis()
    val validity = der(0x30, der(0x17, time.format(Date(now - 60_000)).encodeToByteArray()) + der(0x17, time.format(Date(now + 3_650L * 86_400_000)).encodeToByteArray()))
    val serial = der(0x02, BigInteger(63, SecureRandom()).add(BigInteger.ONE).toByteArray())
    val tbs = der(0x30, serial + ecdsaWithSha256 + name + validity + name + pair.public.encoded)
    val signature = Signature.getInstance("SHA256withECDSA").run {
        initSign(pair.private)
        update(tbs)
        sign()
    }
    val encoded = der(0x30, tbs + ecdsaWithSha256 + der(0x03, byteArrayOf(0) + signature))
    return CertificateFactory.getInstance("X.509").generateCertificate(encoded.inputStream())
}

/** One DER element: tag, definite length, content. */
private fun der(tag: Int, content: ByteArray): ByteArray {
    val out = ByteArrayOutputStream()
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
