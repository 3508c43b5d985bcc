/*
 * Holds one enrollment request (endpoint, account, display name and a 32-byte proof) so it can be
 * replayed through PublicEnrollmentApi.register(attempt). restore applies the same username and
 * display-name rules as the API, keeps its own copy of the proof, and sends the proof only as hex.
 */
package com.taltavex.core.network

import kotlin.text.Regex

class PublicRegistrationAttempt private constructor(
    val endpointUrl: String,
    val accountId: String,
    val displayName: String,
    private val proof: ByteArray,
) {
    /**
     * Returns a copy, so callers cannot alter the stored proof.
     */
    internal fun proofBytesCopy(): ByteArray = proof.copyOf()

    /**
     * Produces lowercase hex with two characters per byte, so 32 bytes give 64 characters. The
     * mask turns byte -1 into "ff" rather than a negative value.
     */
    internal fun proofForRequest(): String =
        proof.joinToString(separator = "") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }

    internal fun matches(other: PublicRegistrationAttempt): Boolean =
        endpointUrl == other.endpointUrl &&
            accountId == other.accountId &&
            displayName == other.displayName &&
            proof.contentEquals(other.proof)

    /**
     * Leaves out the proof, display name and endpoint.
     */
    override fun toString(): String =
        "PublicRegistrationAttempt(" +
            "accountId=$accountId, proof=[REDACTED]" +
            ")"

    companion object {
        internal fun restore(
            endpointUrl: String,
            username: String,
            displayName: String,
            proof: ByteArray,
        ): PublicRegistrationAttempt {
            val endpoint = BackendEndpoint.https(endpointUrl).baseUrl
            val normalizedUsername = username.trim()
                .removePrefix("@")
                .lowercase()
            val normalizedDisplayName = displayName.trim()
            require(
                Regex("[a-z0-9_]{3,64}").matches(normalizedUsername) &&
                    normalizedDisplayName.encodeToByteArray().size in 1..128,
            ) { "Invalid registration payload" }
            // The proof must be exactly 32 bytes. It is copied, so later changes to the caller's
            // array do not affect this attempt.
            require(proof.size == 32) { "Invalid registration proof size" }
            return PublicRegistrationAttempt(
                endpointUrl = endpoint,
                accountId = normalizedUsername,
                displayName = normalizedDisplayName,
                proof = proof.copyOf(),
            )
        }
    }
}
