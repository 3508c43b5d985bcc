/*
 * Seals a database key under a key held in the Android Keystore and restores it again. Each public
 * method serializes on one lock. Each looks up the Keystore entry under the alias on every call.
 * The entry is created lazily only by wrap; unwrap and securityLevel require it to already exist.
 * Deleting the entry makes every previously wrapped key unrecoverable, and the next wrap generates
 * a new one.
 */
package com.taltavex.core.database

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

/**
 * Android Keystore implementation of [DatabaseKeyProtector].
 *
 * This class wraps and unwraps the RAVEN database key using an AES-256 Keystore
 * key, which is created on first wrap if it does not exist yet. A StrongBox
 * request is attempted only when the Android package manager declares the
 * StrongBox Keystore feature; wrap and unwrap failures are reported as
 * [DatabaseKeyUnavailableException].
 */
class AndroidDatabaseKeyProtector(
    context: Context,
    private val alias: String = DATABASE_WRAP_ALIAS,
) : DatabaseKeyProtector {

    /**
     * Guards every public method for this instance. Without it, two concurrent first wraps could
     * both find no entry and both generate a key under the same alias.
     */
    private val lock = Any()
    /**
     * Read once at construction, so a feature change is not seen later.
     */
    private val strongBoxSupported =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)

    override suspend fun wrap(key: SecretDatabaseKey): WrappedDatabaseKey = synchronized(lock) {
        // This call sits outside the try below, so Keystore or generation errors propagate
        // unchanged rather than as DatabaseKeyUnavailableException.
        val wrappingKey = getOrCreateWrappingKey()
        key.useCopy { plaintextDatabaseKey ->
            try {
                val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                    // No IV is supplied; with randomized encryption required on the key, the
                    // provider chooses it, so the IV can only be read after init.
                    init(Cipher.ENCRYPT_MODE, wrappingKey)
                    // The same AAD must be fed before doFinal on unwrap, or tag verification
                    // fails.
                    updateAAD(AAD)
                }
                // The wrapped key keeps its own copy of the cipher's IV.
                val iv = cipher.iv.copyOf()
                // With JCE GCM the authentication tag is appended, so for example a 32-byte key
                // yields 48 bytes under a 128-bit tag.
                val ciphertext = cipher.doFinal(plaintextDatabaseKey)
                WrappedDatabaseKey(
                    version = WRAPPED_KEY_VERSION,
                    iv = iv,
                    ciphertext = ciphertext,
                )
            } catch (exception: Exception) {
                throw DatabaseKeyUnavailableException(
                    message = "Failed to wrap the RAVEN database key",
                    cause = exception,
                )
            }
        }
    }

    override suspend fun unwrap(wrapped: WrappedDatabaseKey): SecretDatabaseKey = synchronized(lock) {
        // These checks throw IllegalArgumentException before the Keystore is touched.
        require(wrapped.version == WRAPPED_KEY_VERSION) {
            "Unsupported RAVEN wrapped database key version ${wrapped.version}"
        }
        require(wrapped.iv.size in 12..16) { "Invalid AES-GCM IV length" }
        require(wrapped.ciphertext.isNotEmpty()) { "Wrapped database key ciphertext is empty" }

        // A missing entry throws here, outside the try, and is never re-created by unwrap.
        val wrappingKey = loadWrappingKey()
        val plaintext = try {
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(
                    Cipher.DECRYPT_MODE,
                    wrappingKey,
                    GCMParameterSpec(GCM_TAG_BITS, wrapped.iv.copyOf()),
                )
                updateAAD(AAD)
            }
            // Decryption also verifies the tag, so a wrong key, a different AAD or altered IV or
            // ciphertext throws and is reported as unavailable.
            cipher.doFinal(wrapped.ciphertext)
        } catch (exception: Exception) {
            throw DatabaseKeyUnavailableException(
                message = "Failed to unwrap the RAVEN database key",
                cause = exception,
            )
        }
        // Clear the decrypted key bytes whether or not fromBytes succeeds.
        try {
            SecretDatabaseKey.fromBytes(plaintext)
        } finally {
            // Runs after fromBytes has returned or thrown, so the decrypted bytes are zeroed on
            // both paths.
            plaintext.fill(0)
        }
    }

    override suspend fun securityLevel(): DatabaseWrappingSecurityLevel = synchronized(lock) {
        // Reports on the existing entry only and throws if none exists.
        resolveSecurityLevel(loadWrappingKey())
    }

    override suspend fun deleteWrappingKey() = synchronized(lock) {
        val keyStore = loadKeyStore()
        // Deleting a missing alias is a no-op, so repeated calls are harmless.
        if (keyStore.containsAlias(alias)) {
            keyStore.deleteEntry(alias)
        }
    }

    private fun getOrCreateWrappingKey(): SecretKey {
        val keyStore = loadKeyStore()
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }

        if (!strongBoxSupported) {
            return generateWrappingKey(requestStrongBox = false)
        }

        // Any StrongBox failure falls back to a regular Keystore key. If that also fails, the
        // StrongBox exception is attached as suppressed so both causes remain visible.
        return try {
            generateWrappingKey(requestStrongBox = true)
        } catch (strongBoxFailure: Exception) {
            try {
                generateWrappingKey(requestStrongBox = false)
            } catch (keystoreFailure: Exception) {
                keystoreFailure.addSuppressed(strongBoxFailure)
                throw keystoreFailure
            }
        }
    }

    private fun generateWrappingKey(requestStrongBox: Boolean): SecretKey {
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        // GCM, no padding and a 256-bit size must match TRANSFORMATION, or Cipher.init rejects the
        // key.
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .apply {
                if (requestStrongBox) {
                    setIsStrongBoxBacked(true)
                }
            }
            .build()

        keyGenerator.init(spec)
        // Generation stores the key under the alias, which is how later loads find it.
        return keyGenerator.generateKey()
    }

    private fun loadWrappingKey(): SecretKey =
        (loadKeyStore().getKey(alias, null) as? SecretKey)
            ?: throw DatabaseKeyUnavailableException("RAVEN database wrapping key does not exist")

    private fun resolveSecurityLevel(secretKey: SecretKey): DatabaseWrappingSecurityLevel {
        // A failed KeyInfo lookup yields UNKNOWN instead of an exception.
        val keyInfo = try {
            SecretKeyFactory.getInstance(secretKey.algorithm, ANDROID_KEY_STORE)
                .getKeySpec(secretKey, KeyInfo::class.java) as KeyInfo
        } catch (_: Exception) {
            return DatabaseWrappingSecurityLevel.UNKNOWN
        }

        // Before API 31 only isInsideSecureHardware exists, so a StrongBox key on those releases
        // reports HARDWARE_BACKED.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            when (keyInfo.securityLevel) {
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> DatabaseWrappingSecurityLevel.STRONGBOX
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT ->
                    DatabaseWrappingSecurityLevel.HARDWARE_BACKED
                KeyProperties.SECURITY_LEVEL_SOFTWARE -> DatabaseWrappingSecurityLevel.SOFTWARE
                else -> DatabaseWrappingSecurityLevel.UNKNOWN
            }
        } else if (keyInfo.isInsideSecureHardware) {
            DatabaseWrappingSecurityLevel.HARDWARE_BACKED
        } else {
            DatabaseWrappingSecurityLevel.SOFTWARE
        }
    }

    /**
     * The Keystore needs load(null) before use, and a fresh instance is loaded per call.
     */
    private fun loadKeyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply {
        load(null)
    }

    private companion object {
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        /**
         * Changing this default orphans keys already stored under the old alias.
         */
        const val DATABASE_WRAP_ALIAS = "raven.database.wrap.v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val WRAPPED_KEY_VERSION = 1
        const val GCM_TAG_BITS = 128

        /**
         * The AAD binds every ciphertext; changing it makes keys wrapped earlier fail to unwrap.
         */
        val AAD: ByteArray = "RAVEN_DATABASE_KEY_WRAP_V1".encodeToByteArray()
    }
}
