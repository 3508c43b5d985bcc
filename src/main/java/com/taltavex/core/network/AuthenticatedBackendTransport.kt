/*
 * Sends authenticated requests to the backend and maps HTTP statuses to NetworkResult failure
 * codes. execute first validates its arguments and consults the shared authorization session. It
 * then starts an attempt, fetches a credential, checks any explicit session configuration, and
 * asks the attempt to admit the request. After that it builds headers and calls the engine. A 2xx
 * response is copied and tagged with its attempt. A missing credential or a 401 calls
 * requireAuthentication on that attempt.
 */
package com.taltavex.core.network

import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

@Deprecated("Use CancellableHttpsBackendEngine", ReplaceWith("CancellableHttpsBackendEngine"))
typealias HttpsUrlConnectionBackendEngine = CancellableHttpsBackendEngine

/**
 * Looks up a header case-insensitively and returns the first value of the first matching key. It
 * returns null when there is no match or the value list is empty.
 */
internal fun BackendHttpResponse.headerFirst(name: String): String? =
    headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

class AuthenticatedBackendTransport(
    private val endpoint: BackendEndpoint,
    private val credentialProvider: BackendCredentialProvider,
    private val engine: BackendHttpEngine,
    private val requestIdFactory: () -> String = { UUID.randomUUID().toString() },
    val authorization: BackendAuthorizationSession = BackendAuthorizationSession.stateless()
) {
    // Matches on baseUrl alone.
    internal fun isConfiguredFor(expected: BackendEndpoint): Boolean =
        endpoint.baseUrl == expected.baseUrl

    suspend fun execute(
        method: BackendHttpMethod,
        path: String,
        body: ByteArray = ByteArray(0),
        idempotencyKey: String? = null,
        contentType: String = "application/json; charset=utf-8",
        callPendingPaging: Boolean = false,
        messagePendingPaging: Boolean = false,
        session: BackendSessionConfiguration? = null
    ): NetworkResult<BackendHttpResponse> {
        // Only JSON and raw octet bodies are allowed. The Content-Type header is added only when
        // the body is non-empty.
        require(contentType in setOf("application/json; charset=utf-8", "application/octet-stream"))
        require(idempotencyKey == null || idempotencyKey.isNotBlank()) { "Idempotency key must not be blank" }
        require(body.size <= MAX_REQUEST_BYTES) { "Backend request body is too large" }
        // Paging flags are allowed only on bodiless GETs to the matching pending path, so a paging
        // header can never be attached to any other request.
        require(!callPendingPaging || (
            method == BackendHttpMethod.GET &&
            path.startsWith("/v1/calls/signals/pending?") &&
            body.isEmpty()
        )) { "Call paging capability is limited to the pending-call GET" }
        require(!messagePendingPaging || (
            method == BackendHttpMethod.GET &&
            path.startsWith("/v1/messages/pending?") &&
            body.isEmpty()
        )) { "Message paging capability is limited to the pending-message GET" }
        // While the session reports that auth is required, the call fails without fetching a
        // credential or contacting the server.
        if (authorization.isAuthRequired) {
            return NetworkResult.Failure("AUTH_REQUIRED")
        }
        // The attempt is begun before the credential fetch, so a missing credential can be
        // recorded against it.
        val authorizationAttempt = authorization.beginAttempt()
        val credential = when (val availableCredential = credentialProvider.credential()) {
            BackendCredentialResult.Missing -> {
                authorizationAttempt.requireAuthentication()
                return NetworkResult.Failure("AUTH_REQUIRED")
            }
            is BackendCredentialResult.Available -> availableCredential.token
        }
        // An explicit session configuration must authorize this endpoint and credential. Unlike a
        // missing credential, a mismatch here does not call requireAuthentication.
        if (session != null && !session.authorizesRequest(endpoint, credential)) {
            return NetworkResult.Failure("AUTH_SESSION_MISMATCH")
        }
        when (
            authorizationAttempt.admit(endpoint, credential, method, path)
        ) {
            BackendAuthorizationAdmission.ADMITTED -> Unit
            BackendAuthorizationAdmission.AUTH_REQUIRED -> {
                return NetworkResult.Failure("AUTH_REQUIRED")
            }
            BackendAuthorizationAdmission.MISMATCH -> {
                return NetworkResult.Failure("AUTH_SESSION_MISMATCH")
            }
        }

        // A blank id, or one longer than 256 chars, throws IllegalArgumentException instead of
        // returning a failure.
        val requestId = requestIdFactory()
        require(requestId.isNotBlank()) { "Request id factory returned blank id" }
        require(requestId.length <= 256) { "Request id is too long" }
        // linkedMapOf keeps insertion order, so the engine receives the headers in the order they
        // are added.
        val headers = linkedMapOf(
            "Authorization" to credential.authorizationHeaderValue(),
            "Accept" to "application/json",
            "X-Request-ID" to requestId
        )
        if (body.isNotEmpty()) {
            headers["Content-Type"] = contentType
        }
        idempotencyKey?.let { headers["Idempotency-Key"] = it }
        if (callPendingPaging) {
            headers["Raven-Call-Paging"] = "1"
        }
        if (messagePendingPaging) {
            headers["Raven-Message-Paging"] = "1"
        }

        // The body is copied, so later changes to the caller's array cannot alter the sent
        // request. Any non-cancellation exception becomes NETWORK_IO carrying the locally
        // generated id.
        val response = try {
            engine.execute(
                BackendHttpRequest(
                    method = method,
                    url = endpoint.resolve(path),
                    headers = headers,
                    body = body.copyOf()
                )
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            return NetworkResult.Failure("NETWORK_IO", requestId)
        }

        // Failures report the server's echoed request id when one is present and fall back to the
        // local id otherwise.
        val serverRequestId = response.headerFirst("X-Request-ID") ?: requestId
        // Examples: a 302 yields BACKEND_REDIRECT_REJECTED, a 503 yields BACKEND_UNAVAILABLE, and
        // unlisted codes such as 418 or any 1xx yield BACKEND_PROTOCOL_ERROR.
        return when (response.statusCode) {
            in 200..299 -> NetworkResult.Success(
                response.copy().also { it.authorizationAttempt = authorizationAttempt }
            )
            // Only a message-paging request whose 400 response passes isInvalidMessageCursor gets
            // the cursor-specific code.
            400 -> NetworkResult.Failure(
                if (messagePendingPaging && response.isInvalidMessageCursor()) {
                    "INVALID_PENDING_MESSAGE_CURSOR"
                } else {
                    "BAD_REQUEST"
                },
                serverRequestId
            )
            401 -> {
                // The 401 is recorded against this attempt before the failure is returned.
                authorizationAttempt.requireAuthentication()
                NetworkResult.Failure("AUTH_REQUIRED", serverRequestId)
            }
            403 -> NetworkResult.Failure("FORBIDDEN", serverRequestId)
            404 -> NetworkResult.Failure("NOT_FOUND", serverRequestId)
            408 -> NetworkResult.Failure("REQUEST_TIMEOUT", serverRequestId)
            409 -> NetworkResult.Failure("CONFLICT", serverRequestId)
            410 -> NetworkResult.Failure("GONE", serverRequestId)
            413 -> NetworkResult.Failure("PAYLOAD_TOO_LARGE", serverRequestId)
            429 -> NetworkResult.Failure("RATE_LIMITED", serverRequestId)
            in 300..399 -> NetworkResult.Failure("BACKEND_REDIRECT_REJECTED", serverRequestId)
            in 500..599 -> NetworkResult.Failure("BACKEND_UNAVAILABLE", serverRequestId)
            else -> NetworkResult.Failure("BACKEND_PROTOCOL_ERROR", serverRequestId)
        }
    }

    // A 400 counts as a bad message cursor only when the server echoed the paging header
    // and the body is exactly {"error": "INVALID_PENDING_MESSAGE_CURSOR"}.
    private fun BackendHttpResponse.isInvalidMessageCursor(): Boolean = runCatching {
        // Exactly one matching header key with the single value "1" is required, so values
        // ["1","1"] fail. The body is decoded with a 256 limit, and any exception makes the result
        // false.
        val paging = headers.filterKeys { it.equals("Raven-Message-Paging", ignoreCase = true) }
        require(paging.size == 1 && paging.values.flatten() == listOf("1"))
        val json = JSONObject(StrictAccountDeviceJson.decodeAndValidate(body, 256))
        require(json.keys().asSequence().toSet() == setOf("error"))
        json.get("error") == "INVALID_PENDING_MESSAGE_CURSOR"
    }.getOrDefault(false)

    private companion object {
        // 32 MiB, which is 33,554,432 bytes.
        const val MAX_REQUEST_BYTES = 32 * 1024 * 1024
    }
}
