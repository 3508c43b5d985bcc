/*
 * Holds short-lived TURN relay credentials for one call and device. The companion's create is the
 * only way to build one: it validates every field and hands the accepted values to the private
 * constructor. Callers then ask isUsableAt whether enough lifetime remains, read the secret only
 * through withPassword, and finally call close, which zeroes the stored bytes. Once closed,
 * isUsableAt returns false and withPassword throws.
 */
package com.taltavex.core.calls

import java.net.URI
import java.util.UUID

class TurnCredentialLease private constructor(
    val callId: String,
    val localAccountId: String,
    val localDeviceId: Int,
    val urls: List<String>,
    val username: String,
    val issuedAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
    password: ByteArray
) : AutoCloseable {
    /**
     * The lease keeps its own copy of the password, so the caller can wipe or reuse the array it
     * passed in, and close wipes only this copy.
     */
    private val passwordBytes = password.copyOf()
    private var closed = false

    /**
     * Example: issued at 1_000_000 and expiring at 1_900_000 gives 900_000, exactly the
     * fifteen-minute maximum that create allows.
     */
    val lifetimeMillis: Long
        get() = expiresAtEpochMillis - issuedAtEpochMillis

    fun isUsableAt(
        nowEpochMillis: Long,
        minimumRemainingMillis: Long = DEFAULT_MINIMUM_REMAINING_MILLIS
    ): Boolean {
        // A margin outside zero to the maximum lifetime throws IllegalArgumentException instead of
        // returning false.
        require(minimumRemainingMillis in 0..MAX_LIFETIME_MILLIS) {
            "TURN minimum remaining lifetime is invalid"
        }
        if (closed) return false
        // A local clock up to 30 seconds behind the issuer is tolerated: with issuedAt 1_000_000,
        // a now of 975_000 passes this check but 960_000 does not.
        if (nowEpochMillis < issuedAtEpochMillis - MAX_CLOCK_SKEW_MILLIS) return false
        if (nowEpochMillis >= expiresAtEpochMillis) return false
        // With the default 30-second margin, a lease expiring at 1_900_000 and checked at
        // 1_880_000 has 20_000 ms left and is reported unusable.
        return expiresAtEpochMillis - nowEpochMillis >= minimumRemainingMillis
    }

    // The block gets a temporary copy of the password that is wiped once it returns.
    @Synchronized
    fun <T> withPassword(block: (ByteArray) -> T): T {
        // After close this throws IllegalStateException; because close also locks this instance,
        // it waits until the block has returned.
        check(!closed) { "TURN credential lease is closed" }
        val copy = passwordBytes.copyOf()
        return try {
            block(copy)
        } finally {
            copy.fill(0)
        }
    }

    @Synchronized
    override fun close() {
        if (!closed) {
            passwordBytes.fill(0)
            closed = true
        }
    }

    companion object {
        const val MAX_LIFETIME_MILLIS = 15L * 60L * 1000L
        const val MAX_CLOCK_SKEW_MILLIS = 30_000L
        const val DEFAULT_MINIMUM_REMAINING_MILLIS = 30_000L

        private const val MAX_URLS = 8
        private const val MAX_ACCOUNT_ID_BYTES = 128
        private const val MIN_PASSWORD_BYTES = 16
        private const val MAX_PASSWORD_BYTES = 512
        private const val MAX_USERNAME_BYTES = 256

        fun create(
            callId: String,
            localAccountId: String,
            localDeviceId: Int,
            urls: List<String>,
            username: String,
            password: ByteArray,
            issuedAtEpochMillis: Long,
            expiresAtEpochMillis: Long
        ): TurnCredentialLease {
            val canonicalCallId = requireCanonicalUuid(callId)
            requireBoundedUtf8(
                value = localAccountId,
                minimumBytes = 1,
                maximumBytes = MAX_ACCOUNT_ID_BYTES,
                field = "TURN local account id"
            )
            require(localDeviceId > 0) { "TURN local device id must be positive" }
            require(urls.isNotEmpty() && urls.size <= MAX_URLS) { "TURN URL count must be 1-8" }
            // Each URL is checked on its own, then the list must have no duplicates and already be
            // in ascending String order; nothing here sorts it.
            val canonicalUrls = urls.map { raw -> validateTurnUrl(raw) }
            require(canonicalUrls.distinct().size == canonicalUrls.size) { "TURN URLs must be unique" }
            require(canonicalUrls == canonicalUrls.sorted()) { "TURN URLs must be in canonical sorted order" }
            requireBoundedUtf8(
                value = username,
                minimumBytes = 1,
                maximumBytes = MAX_USERNAME_BYTES,
                field = "TURN username"
            )
            require(password.size in MIN_PASSWORD_BYTES..MAX_PASSWORD_BYTES) {
                "TURN password length is invalid"
            }
            require(issuedAtEpochMillis > 0) { "TURN issued-at must be positive" }
            require(expiresAtEpochMillis > issuedAtEpochMillis) { "TURN expiry must be after issue time" }
            require(expiresAtEpochMillis - issuedAtEpochMillis <= MAX_LIFETIME_MILLIS) {
                "TURN credential lifetime exceeds policy"
            }
            return TurnCredentialLease(
                callId = canonicalCallId,
                localAccountId = localAccountId,
                localDeviceId = localDeviceId,
                urls = canonicalUrls.toList(),
                username = username,
                issuedAtEpochMillis = issuedAtEpochMillis,
                expiresAtEpochMillis = expiresAtEpochMillis,
                password = password
            )
        }

        private fun validateTurnUrl(raw: String): String {
            require(raw.isNotBlank() && raw.length <= 512) { "TURN URL is invalid" }
            require(raw == raw.trim()) { "TURN URL must be canonical" }
            val uri = try {
                URI(raw)
            } catch (error: Exception) {
                throw IllegalArgumentException("TURN URL is malformed", error)
            }
            require(uri.scheme == "turn" || uri.scheme == "turns") {
                "Only turn/turns URLs are allowed"
            }
            require(uri.fragment == null) { "TURN URL fragment is forbidden" }
            require(uri.userInfo == null) { "TURN credentials must not appear in URL user-info" }
            // For opaque forms such as turn:user@host, URI reports no user-info, so this
            // raw-string check is what rejects an embedded @.
            require('@' !in raw) { "TURN credentials must not appear in URL" }
            require(raw.all { char -> char.code >= 0x20 && char.code != 0x7F }) {
                "TURN URL contains control characters"
            }
            // For turn:host:3478?transport=udp the URI is opaque, so its scheme-specific part
            // keeps the query; splitting on the first '?' gives endpoint host:3478 and query
            // transport=udp.
            val schemeSpecific = uri.rawSchemeSpecificPart
            require(schemeSpecific.isNotBlank()) { "TURN endpoint is missing" }
            val parts = schemeSpecific.split('?', limit = 2)
            val endpoint = parts[0]
            require(endpoint.isNotBlank() && endpoint.length <= 255) { "TURN endpoint is invalid" }
            require('/' !in endpoint && '#' !in endpoint) { "TURN endpoint path is forbidden" }
            require(endpoint.none { char -> char.isWhitespace() }) {
                "TURN endpoint contains whitespace"
            }
            if (parts.size == 2) {
                val query = parts[1]
                require(query == "transport=udp" || query == "transport=tcp") {
                    "TURN transport query is unsupported"
                }
                // turns:host:5349?transport=udp fails here, while turns:host:5349 with no query
                // passes.
                require(uri.scheme != "turns" || query == "transport=tcp") {
                    "TURNS requires TCP transport"
                }
            }
            return raw
        }

        private fun requireCanonicalUuid(value: String): String {
            // Requiring 36 characters and equality with toString rejects uppercase ids and
            // shortened forms that fromString may still accept.
            require(value.isNotBlank() && value.length == 36) { "TURN call id must be canonical UUID" }
            val parsed = try {
                UUID.fromString(value)
            } catch (error: IllegalArgumentException) {
                throw IllegalArgumentException("TURN call id must be canonical UUID", error)
            }
            val canonical = parsed.toString()
            require(value == canonical) { "TURN call id must be canonical lowercase UUID" }
            return canonical
        }

        private fun requireBoundedUtf8(value: String, minimumBytes: Int, maximumBytes: Int, field: String) {
            require(value == value.trim()) { "$field must be canonical" }
            // Bounds count UTF-8 bytes, not characters: 100 two-byte letters count as 200 and
            // exceed the 128-byte account id limit.
            val size = value.toByteArray(Charsets.UTF_8).size
            require(size in minimumBytes..maximumBytes) { "$field length is invalid" }
            require(!value.any { char -> char.code < 0x20 || char.code == 0x7F }) {
                "$field contains control characters"
            }
        }
    }
}
