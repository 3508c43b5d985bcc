/*
 * Holds a backend session made of an HTTPS endpoint, a trimmed account id, a positive device id
 * and a private copy of the bearer token bytes. Instances come only from create, which checks the
 * token format and parses the endpoint before the init block checks ranges. The token leaves only
 * as a provider credential, as a copy, or through comparisons with another session or a request
 * token.
 */
package com.taltavex.core.network

import java.security.MessageDigest

class BackendSessionConfiguration private constructor(
    val endpoint: BackendEndpoint,
    val accountId: String,
    val deviceId: Int,
    private val rawBearerToken: ByteArray
) {
    init {
        require(accountId.isNotBlank() && accountId.length <= 128) { "Invalid backend account id" }
        require(deviceId > 0) { "Invalid backend device id" }
        // The token must be 1 to 8,192 bytes.
        require(rawBearerToken.isNotEmpty() && rawBearerToken.size <= 8 * 1024) {
            "Invalid backend bearer token"
        }
    }

    /**
     * Each credential() call decodes the stored bytes into a new bearer token.
     */
    fun credentialProvider(): BackendCredentialProvider = object : BackendCredentialProvider {
        override suspend fun credential(): BackendCredentialResult =
            BackendCredentialResult.Available(BackendAccessToken.bearer(rawBearerToken.toString(Charsets.UTF_8)))
    }

    /**
     * This returns a copy, so callers can wipe theirs without touching the stored token.
     */
    internal fun tokenBytesCopy(): ByteArray = rawBearerToken.copyOf()

    fun sameSessionAs(other: BackendSessionConfiguration): Boolean {
        // Always run the constant-time comparison, regardless of the other fields.
        val credentialMatches = MessageDigest.isEqual(rawBearerToken, other.rawBearerToken)
        // Endpoints are compared by their baseUrl string.
        return endpoint.baseUrl == other.endpoint.baseUrl &&
            accountId == other.accountId &&
            deviceId == other.deviceId &&
            credentialMatches
    }

    /**
     * Only the endpoint and the token are checked here; the account id and device id play no part.
     */
    internal fun authorizesRequest(endpoint: BackendEndpoint, token: BackendAccessToken): Boolean {
        val credentialMatches = token.matchesSecret(rawBearerToken)
        return endpoint.baseUrl == this.endpoint.baseUrl &&
            credentialMatches
    }

    override fun toString(): String = "BackendSessionConfiguration(" +
        "endpoint=${endpoint.baseUrl}, accountId=$accountId, deviceId=$deviceId, bearer=[REDACTED])"

    companion object {
        fun create(
            endpointUrl: String,
            accountId: String,
            deviceId: Int,
            rawBearerToken: ByteArray
        ): BackendSessionConfiguration {
            // Validates the token format; the result is not kept.
            BackendAccessToken.bearer(rawBearerToken.toString(Charsets.UTF_8))
            val endpoint = BackendEndpoint.https(endpointUrl)
            // The session stores its own copy, so a caller may zero its array afterwards, as parse
            // does.
            return BackendSessionConfiguration(
                endpoint = endpoint,
                accountId = accountId.trim(),
                deviceId = deviceId,
                rawBearerToken = rawBearerToken.copyOf()
            )
        }
    }
}
