/*
 * Requests a short-lived TURN relay credential for one call and local device from the
 * authenticated backend, then strictly validates the JSON reply before wrapping it in a lease.
 * acquire builds the request body and posts it through the transport. A success body goes to
 * parseLease, and a failure code goes to mapFailureCode and isRetryableNetworkFailure. parseLease
 * checks the exact field set, that the reply's scope matches the request, and that every text
 * field is trimmed, size-bounded and free of control characters; any rejection there becomes one
 * non-retryable failure. Request bytes, response bytes and the decoded password are zero-filled
 * after use.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.AuthenticatedBackendTransport
import com.taltavex.core.network.BackendHttpMethod
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.protocol.MessagingDeviceAddress
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.concurrent.CancellationException

class AuthenticatedTurnCredentialSource(
    private val transport: AuthenticatedBackendTransport
) : TurnCredentialSource {
    override suspend fun acquire(callId: CallId, localAddress: MessagingDeviceAddress): TurnCredentialAcquireResult {
        val requestBody = JSONObject()
            .put("callId", callId.value)
            .put("localAccountId", localAddress.accountId.value)
            .put("localDeviceId", localAddress.deviceId)
            .toString()
            .encodeToByteArray()
        // The outer try/finally wipes the request bytes on every exit, including the early return
        // from the inner catch and a rethrown cancellation.
        return try {
            // The last argument is built only from the call id and device id, so repeated acquires
            // for the same call and device pass an identical string.
            when (val response = try {
                transport.execute(
                    BackendHttpMethod.POST,
                    TURN_CREDENTIAL_PATH,
                    requestBody,
                    "turn-${callId.value}-${localAddress.deviceId}"
                )
            } catch (cause: CancellationException) {
                // CancellationException is itself an Exception, so this catch must come first;
                // otherwise coroutine cancellation would be reported as a retryable network
                // failure.
                throw cause
            } catch (cause: Exception) {
                // Any other thrown exception counts as a transient network failure; this return
                // leaves acquire directly, and the outer finally still runs.
                return TurnCredentialAcquireResult.Failed("TURN_CREDENTIAL_NETWORK_FAILED", retryable = true)
            }) {
                is NetworkResult.Success -> {
                    val body = response.value.body
                    // The response carries the TURN password, so it is wiped once parsed.
                    try {
                        parseLease(
                            body,
                            expectedCallId = callId,
                            expectedLocal = localAddress
                        )
                    } finally {
                        body.fill(0)
                    }
                }

                is NetworkResult.Failure -> TurnCredentialAcquireResult.Failed(
                    code = mapFailureCode(response.code),
                    retryable = isRetryableNetworkFailure(response.code)
                )
            }
        } finally {
            requestBody.fill(0)
        }
    }

    private fun parseLease(
        body: ByteArray,
        expectedCallId: CallId,
        expectedLocal: MessagingDeviceAddress
    ): TurnCredentialAcquireResult = try {
        val json = JSONObject(body.toString(Charsets.UTF_8))
        // keys() yields each name once, so the set comparison requires exactly the eight names in
        // REQUIRED_KEYS, optionally plus requestId; a missing or extra field fails.
        val keys = json.keys().asSequence().toSet()
        require(keys == REQUIRED_KEYS || keys == REQUIRED_KEYS + "requestId") {
            "Unexpected TURN credential response fields"
        }
        val callId = json.requireString("callId", 36)
        val accountId = json.requireString("localAccountId", 128)
        val deviceId = json.requirePositiveInt("localDeviceId")
        // These checks reject a credential whose scope differs from what was requested, even if it
        // is otherwise well formed.
        require(callId == expectedCallId.value) { "TURN call scope mismatch" }
        require(accountId == expectedLocal.accountId.value) { "TURN account scope mismatch" }
        require(deviceId == expectedLocal.deviceId) { "TURN device scope mismatch" }
        // get throws when the field is absent; the outer catch turns that into the rejected
        // result.
        val urlsJson = json.get("urls")
        require(urlsJson is JSONArray) { "TURN urls must be an array" }
        require(urlsJson.length() in 1..8) { "TURN url count is invalid" }
        val urls = List(urlsJson.length()) { index -> urlsJson.requireString(index, 512) }
        // This uses natural String order, so ["turns:b", "turn:a"] fails, because ':' sorts before
        // 's' and the sorted list is ["turn:a", "turns:b"].
        require(urls == urls.sorted()) { "TURN urls must be canonical sorted order" }
        // In a sorted list duplicates would sit next to each other, but this check catches them
        // regardless of order.
        require(urls.distinct().size == urls.size) { "TURN urls must be unique" }
        val username = json.requireString("username", 256)
        val password = decodeCanonicalBase64(json.requireString("passwordBase64", 1024))
        try {
            TurnCredentialAcquireResult.Ready(
                TurnCredentialLease.create(
                    callId = callId,
                    localAccountId = accountId,
                    localDeviceId = deviceId,
                    urls = urls,
                    username = username,
                    password = password,
                    issuedAtEpochMillis = json.requirePositiveLong("issuedAtEpochMillis"),
                    expiresAtEpochMillis = json.requirePositiveLong("expiresAtEpochMillis")
                )
            )
        } finally {
            // The decoded password is wiped whether create succeeds or throws.
            password.fill(0)
        }
    } catch (_: Exception) {
        // Every parse or validation failure, including one thrown by TurnCredentialLease.create,
        // collapses into this single code and is not retried.
        TurnCredentialAcquireResult.Failed("TURN_CREDENTIAL_RESPONSE_REJECTED", retryable = false)
    }

    private fun decodeCanonicalBase64(value: String): ByteArray {
        require(value.isNotBlank() && value.length <= 1024) { "TURN password encoding is invalid" }
        val decoded = Base64.getDecoder().decode(value)
        // The round trip rejects input the decoder tolerates but the encoder never produces; for
        // example, unpadded "QQ" decodes to one byte that re-encodes as "QQ==", so it is refused.
        require(Base64.getEncoder().encodeToString(decoded) == value) {
            "TURN password base64 is not canonical"
        }
        return decoded
    }

    /**
     * NOT_FOUND, GONE and any unlisted code fall through to the generic failure code.
     */
    private fun mapFailureCode(code: String): String = when (code) {
        "BACKEND_UNAVAILABLE" -> "TURN_CREDENTIAL_BACKEND_UNAVAILABLE"
        "BAD_REQUEST" -> "TURN_CREDENTIAL_REQUEST_REJECTED"
        "AUTH_REQUIRED" -> "TURN_CREDENTIAL_AUTH_REQUIRED"
        "FORBIDDEN" -> "TURN_CREDENTIAL_FORBIDDEN"
        "NETWORK_IO" -> "TURN_CREDENTIAL_NETWORK_IO"
        "REQUEST_TIMEOUT" -> "TURN_CREDENTIAL_REQUEST_TIMEOUT"
        "RATE_LIMITED" -> "TURN_CREDENTIAL_RATE_LIMITED"
        else -> "TURN_CREDENTIAL_BACKEND_FAILED"
    }

    /**
     * Only these five codes are final; everything else, including RATE_LIMITED, REQUEST_TIMEOUT
     * and unknown codes, is treated as retryable.
     */
    private fun isRetryableNetworkFailure(code: String): Boolean = when (code) {
        "BAD_REQUEST", "AUTH_REQUIRED", "FORBIDDEN", "NOT_FOUND", "GONE" -> false
        else -> true
    }

    private fun JSONObject.requireString(name: String, maxBytes: Int): String {
        val value = get(name)
        require(value is String) { "$name must be a string" }
        requireCanonicalText(value, maxBytes, name)
        return value
    }

    private fun JSONArray.requireString(index: Int, maxBytes: Int): String {
        val value = get(index)
        require(value is String) { "TURN url must be a string" }
        requireCanonicalText(value, maxBytes, "TURN url")
        return value
    }

    private fun requireCanonicalText(value: String, maxBytes: Int, field: String) {
        // Rejects empty values and values with leading or trailing whitespace.
        require(value == value.trim() && value.isNotEmpty()) { "$field is not canonical" }
        // The limit counts UTF-8 bytes, not characters: 20 'é' characters are 40 bytes and exceed
        // a 36-byte limit.
        require(value.toByteArray(Charsets.UTF_8).size <= maxBytes) { "$field is too large" }
        // Covers C0 controls and DEL anywhere in the value, such as an interior tab, which the
        // trim check cannot see.
        require(value.none { it.code < 0x20 || it.code == 0x7f }) { "$field contains controls" }
    }

    private fun JSONObject.requirePositiveInt(name: String): Int {
        val value = get(name)
        require(value is Number) { "$name must be numeric" }
        val integer = value.toLong()
        // The range is checked on the truncated value, so 0 and negative numbers fail here before
        // the integral check.
        require(integer in 1..Int.MAX_VALUE.toLong()) { "$name must be positive" }
        // A fractional number such as 3.5 truncates to 3, and 3.5 != 3.0, so it is rejected.
        require(value.toDouble() == integer.toDouble()) { "$name must be integral" }
        return integer.toInt()
    }

    private fun JSONObject.requirePositiveLong(name: String): Long {
        val value = get(name)
        require(value is Number) { "$name must be numeric" }
        val integer = value.toLong()
        // Same truncate-then-compare rule as requirePositiveInt, but with no upper bound beyond
        // Long.
        require(integer > 0) { "$name must be positive" }
        require(value.toDouble() == integer.toDouble()) { "$name must be integral" }
        return integer
    }

    private companion object {
        const val TURN_CREDENTIAL_PATH = "/v1/calls/turn-credentials"
        /**
         * requestId is deliberately absent; parseLease accepts it only as an optional extra key
         * and never reads it.
         */
        val REQUIRED_KEYS = setOf(
            "callId",
            "localAccountId",
            "localDeviceId",
            "urls",
            "username",
            "passwordBase64",
            "issuedAtEpochMillis",
            "expiresAtEpochMillis"
        )
    }
}
