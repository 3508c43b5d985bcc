/*
 * Registers a new account with a backend and turns the HTTP reply into a NetworkResult holding
 * either a session configuration or a string failure code. Both public register overloads hand off
 * to registerRequest. It normalizes and checks the input, then picks the plain or recoverable path
 * by whether a proof is present. It posts JSON through the injected engine and maps the status
 * code, headers and body to a result. Coroutine cancellation is rethrown, and any other exception
 * becomes REGISTRATION_UNAVAILABLE.
 */
package com.taltavex.core.network

import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

import kotlin.text.Charsets

import org.json.JSONObject

class PublicEnrollmentApi(
    endpointUrl: String,
    private val engine: BackendHttpEngine =
        CancellableHttpsBackendEngine(maxResponseBytes = 65_536),
) {
    /**
     * The baseUrl of this parsed endpoint is what register(attempt) compares against, and it is
     * the endpointUrl given to each successful session.
     */
    private val endpoint = BackendEndpoint.https(endpointUrl)

    suspend fun register(
        username: String,
        displayName: String,
    ): NetworkResult<BackendSessionConfiguration> =
        registerRequest(
            username = username,
            displayName = displayName,
            proof = null,
        )

    /**
     * Uses the recoverable path, because the attempt always supplies a hex proof.
     */
    suspend fun register(
        attempt: PublicRegistrationAttempt,
    ): NetworkResult<BackendSessionConfiguration> {
        // An attempt bound to another endpoint is refused before any request is sent. restore
        // stores BackendEndpoint.https(...).baseUrl, so the same input URL compares equal here.
        if (attempt.endpointUrl != endpoint.baseUrl) {
            return NetworkResult.Failure("REGISTRATION_ATTEMPT_CONFLICT")
        }
        return registerRequest(
            username = attempt.accountId,
            displayName = attempt.displayName,
            proof = attempt.proofForRequest(),
        )
    }

    private suspend fun registerRequest(
        username: String,
        displayName: String,
        proof: String?,
    ): NetworkResult<BackendSessionConfiguration> {
        // For example, "  @Alice_01 " becomes "alice_01", which is also the accountId the success
        // body must echo back.
        val normalizedUsername = username.trim().removePrefix("@").lowercase()
        val normalizedDisplayName = displayName.trim()
        // The display name is limited by UTF-8 bytes, not characters, so 64 two-byte characters
        // (128 bytes) pass and 65 do not.
        if (!Regex("[a-z0-9_]{3,64}").matches(normalizedUsername) ||
            normalizedDisplayName.encodeToByteArray().size !in 1..128
        ) {
            return NetworkResult.Failure("INVALID_REGISTRATION")
        }
        val response = try {
            engine.execute(
                BackendHttpRequest(
                    method = BackendHttpMethod.POST,
                    url = endpoint.resolve(
                        if (proof == null) {
                            "/v1/enrollments"
                        } else {
                            "/v1/enrollments/recoverable"
                        },
                    ),
                    headers = mapOf(
                        "Content-Type" to "application/json; charset=utf-8",
                        "Accept" to "application/json",
                    ),
                    body = JSONObject()
                        .put("username", normalizedUsername)
                        .put("displayName", normalizedDisplayName)
                        .also { body ->
                            proof?.let { body.put("registrationProof", it) }
                        }
                        .toString()
                        .encodeToByteArray(),
                ),
            )
        } catch (error: CancellationException) {
            // java.util.concurrent.CancellationException is an Exception, so this catch must come
            // before the general one, or cancellation would become a failure result.
            throw error
        } catch (error: Exception) {
            return NetworkResult.Failure("REGISTRATION_UNAVAILABLE")
        }

        return try {
            // Recoverable enrollment needs the server to advertise recovery protocol "1".
            if (proof != null) {
                // Collects the values of every header whose name matches regardless of case,
                // across all keys, into one list.
                val capability = response.headers
                    .filterKeys {
                        it.equals(
                            "Raven-Registration-Recovery",
                            ignoreCase = true,
                        )
                    }
                    .values
                    .flatten()
                // Only exactly one value equal to "1" passes. A missing header, a repeated value
                // or any other value fails. This check runs before the status code is examined, so
                // it applies even to error replies.
                if (capability != listOf("1")) {
                    return NetworkResult.Failure(
                        "REGISTRATION_RECOVERY_PROTOCOL_UNAVAILABLE",
                    )
                }
            }
            // Cases are tried in order: 409, 400, 410, 429, any 3xx, any other non-2xx, and
            // finally 2xx as success.
            when (response.statusCode) {
                // A 409 with an unknown or missing error code means USERNAME_TAKEN on the plain
                // path but REGISTRATION_UNAVAILABLE on the recoverable path.
                HttpURLConnection.HTTP_CONFLICT -> NetworkResult.Failure(
                    when (responseError(response)) {
                        "REGISTRATION_ATTEMPT_CONFLICT" ->
                            "REGISTRATION_ATTEMPT_CONFLICT"
                        "USERNAME_TAKEN" -> "USERNAME_TAKEN"
                        else -> if (proof == null) {
                            "USERNAME_TAKEN"
                        } else {
                            "REGISTRATION_UNAVAILABLE"
                        }
                    },
                )
                HttpURLConnection.HTTP_BAD_REQUEST ->
                    NetworkResult.Failure("INVALID_REGISTRATION")
                // Only the specific attempt-unavailable code is passed through; any other 410 is
                // reported as generally unavailable.
                HttpURLConnection.HTTP_GONE ->
                    NetworkResult.Failure(
                        when (responseError(response)) {
                            "REGISTRATION_ATTEMPT_UNAVAILABLE" ->
                                "REGISTRATION_ATTEMPT_UNAVAILABLE"
                            else -> "REGISTRATION_UNAVAILABLE"
                        },
                    )
                429 -> NetworkResult.Failure("RATE_LIMITED")
                in 300..399 ->
                    NetworkResult.Failure("BACKEND_REDIRECT_REJECTED")
                // Any non-2xx status not matched above lands here, with only the recovery-protocol
                // error code passed through.
                !in 200..299 -> NetworkResult.Failure(
                    when (responseError(response)) {
                        "REGISTRATION_RECOVERY_PROTOCOL_UNAVAILABLE" ->
                            "REGISTRATION_RECOVERY_PROTOCOL_UNAVAILABLE"
                        else -> "REGISTRATION_UNAVAILABLE"
                    },
                )
                else -> {
                    // A malformed body or a missing field makes the JSON calls throw. The outer
                    // catch turns that into REGISTRATION_UNAVAILABLE.
                    val body = JSONObject(String(response.body, Charsets.UTF_8))
                    // A recoverable success must also confirm registrationRecovery = 1 in the
                    // body. An absent field defaults to 0 and fails.
                    if (proof != null &&
                        body.optInt(
                            "registrationRecovery",
                            0,
                        ) != 1
                    ) {
                        return NetworkResult.Failure(
                            "REGISTRATION_RECOVERY_PROTOCOL_UNAVAILABLE",
                        )
                    }
                    val accountId = body.getString("accountId")
                    // If the server returns a different account, require throws
                    // IllegalArgumentException, which the outer catch reports as
                    // REGISTRATION_UNAVAILABLE.
                    require(accountId == normalizedUsername) {
                        "Registration account mismatch"
                    }
                    val bearerToken = body.getString("bearerToken")
                        .encodeToByteArray()
                    try {
                        NetworkResult.Success(
                            BackendSessionConfiguration.create(
                                endpointUrl = endpoint.baseUrl,
                                accountId = normalizedUsername,
                                deviceId = body.getInt("deviceId"),
                                rawBearerToken = bearerToken,
                            ),
                        )
                    } finally {
                        // Zeroes this method's byte copy of the token whether create returns or
                        // throws.
                        bearerToken.fill(0)
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            NetworkResult.Failure("REGISTRATION_UNAVAILABLE")
        }
    }

    /**
     * Returns null when the body is not a JSON object. An object with no "error" key yields an
     * empty string, which matches no named code and falls to each caller's else branch.
     */
    private fun responseError(response: BackendHttpResponse): String? =
        runCatching {
            JSONObject(String(response.body, Charsets.UTF_8))
                .optString("error")
        }.getOrNull()
}
