/*
 * Registers and removes this device's FCM push token at one backend path through the authenticated
 * transport. Transport failures pass through unchanged, and a successful call counts only if the
 * response has a strict shape; anything else becomes a fixed failure code. Registration sends a
 * revision, expects it echoed back, and needs an expiry no more than 31 days past the injected
 * clock, so nowEpochMillis lets tests fix time.
 */
package com.taltavex.core.network

import java.util.concurrent.CancellationException

import org.json.JSONObject

class AuthenticatedPushEndpointApi internal constructor(
    private val transport: AuthenticatedBackendTransport,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
) : PushEndpointApi {
    override suspend fun register(
        token: PushRoutingToken,
        revision: Long,
    ): NetworkResult<PushRegistrationReceipt> {
        // Checked before any network call, so a zero or negative revision throws to the caller
        // instead of returning a Failure.
        require(revision > 0L) { "Invalid push registration revision" }
        return when (val transportResult = transport.execute(
            method = BackendHttpMethod.PUT,
            path = PATH,
            body = body(token = token, revision = revision),
        )) {
            is NetworkResult.Failure ->
                transportResult
            is NetworkResult.Success ->
                try {
                    val value = transportResult.value
                    require(value.statusCode == 200 && value.body.size in 2..4096)
                    val root = JSONObject(StrictAccountDeviceJson.decodeAndValidate(value.body))
                    // Exactly these three keys are allowed; an extra or missing key rejects the
                    // receipt.
                    require(root.keys().asSequence().toSet() == setOf(
                        "status",
                        "expiresAtEpochMillis",
                        "revision",
                    ))
                    require(root.get("status") == "registered")
                    val returnedRevision = root.get("revision")
                    // Only integral JSON numbers count, so 5.0 fails even when the revision is 5.
                    require(
                        (returnedRevision is Long || returnedRevision is Int) &&
                            (returnedRevision as Number).toLong() == revision,
                    )
                    val expiresAtValue = root.get("expiresAtEpochMillis")
                    require(expiresAtValue is Long || expiresAtValue is Int)
                    val expiresAtEpochMillis = (expiresAtValue as Number).toLong()
                    val now = nowEpochMillis()
                    require(now >= 0L)
                    // The expiry must lie in (now, now + 2,678,400,000 ms]: with now = 1,000, an
                    // expiry of 2,678,401,000 passes and 2,678,401,001 fails.
                    require(
                        expiresAtEpochMillis > now &&
                            expiresAtEpochMillis - now <= MAX_LIFETIME_MILLIS,
                    )
                    NetworkResult.Success(
                        PushRegistrationReceipt(
                            expiresAtEpochMillis = expiresAtEpochMillis,
                            revision = revision,
                        ),
                    )
                } catch (cause: CancellationException) {
                    throw cause
                } catch (_: Exception) {
                    NetworkResult.Failure("PUSH_REGISTRATION_INVALID")
                }
        }
    }

    override suspend fun remove(token: PushRoutingToken): NetworkResult<Unit> =
        when (val transportResult = transport.execute(
            method = BackendHttpMethod.DELETE,
            path = PATH,
            body = body(token = token),
        )) {
            is NetworkResult.Failure ->
                transportResult
            is NetworkResult.Success ->
                if (transportResult.value.statusCode == 204 && transportResult.value.body.isEmpty()) {
                    NetworkResult.Success(Unit)
                } else {
                    NetworkResult.Failure("PUSH_REMOVAL_INVALID")
                }
        }

    private fun body(token: PushRoutingToken, revision: Long? = null): ByteArray {
        val body = JSONObject()
            .put("provider", "FCM")
            .put("token", token.requestValue())
        // Removal requests leave out the revision key entirely.
        revision?.let { body.put("revision", it) }
        return body.toString().encodeToByteArray()
    }

    private companion object {
        const val PATH = "/v1/devices/me/push"
        const val MAX_LIFETIME_MILLIS = 31L * 24 * 60 * 60 * 1_000L
    }
}
