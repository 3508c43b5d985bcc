/*
 * Wraps a bearer token so it can be sent as an Authorization header value or compared with a
 * stored secret, while toString never shows it.
 */
package com.taltavex.core.network

import java.security.MessageDigest

class BackendAccessToken private constructor(
    private val rawValue: String,
) {
    init {
        require(rawValue.isNotBlank()) { "Backend access token must not be blank" }
        // The limit counts UTF-16 chars, not bytes.
        require(rawValue.length <= 8192) { "Backend access token is too large" }
        // Line breaks would allow header injection.
        require(rawValue.none { it == '\r' || it == '\n' }) { "Invalid backend access token" }
    }

    internal fun authorizationHeaderValue(): String = "Bearer $rawValue"

    /**
     * Compares the UTF-8 bytes with MessageDigest.isEqual. It zeroes its own copy afterwards even
     * if the comparison throws, and leaves expected as given.
     */
    internal fun matchesSecret(expected: ByteArray): Boolean {
        val candidate = rawValue.toByteArray(Charsets.UTF_8)
        return try {
            MessageDigest.isEqual(candidate, expected)
        } finally {
            candidate.fill(0)
        }
    }

    override fun toString(): String = "BackendAccessToken([REDACTED])"

    companion object {
        fun bearer(rawValue: String): BackendAccessToken = BackendAccessToken(rawValue)
    }
}
