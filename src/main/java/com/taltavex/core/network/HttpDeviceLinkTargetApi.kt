/*
 * Sends device-link challenge, proof and completion requests as JSON POSTs to one HTTPS endpoint
 * and checks each reply before returning it. Each public method first checks that the scope is
 * still live using the injected clock. It then builds a body and passes it to call, which posts to
 * /v1/device-links/{linkId}/{action} and parses only 2xx responses. request wraps every operation
 * so that any other exception becomes an INVALID_DEVICE_LINK failure, while transport exceptions
 * inside call become NETWORK_IO first.
 */
package com.taltavex.core.network

import java.util.concurrent.CancellationException
import org.json.JSONObject

class HttpDeviceLinkTargetApi(
    endpointUrl: String,
    private val engine: BackendHttpEngine = CancellableHttpsBackendEngine(maxResponseBytes = 8192),
    private val nowEpochMillis: () -> Long = System::currentTimeMillis
) : DeviceLinkTargetApi {
    override val endpoint: BackendEndpoint = BackendEndpoint.https(endpointUrl)

    override suspend fun challenge(
        scope: DeviceLinkScope,
        grantSecret: DeviceLinkSecret
    ): NetworkResult<DeviceLinkChallenge> = request {
        DeviceLinkWire.requireLive(scope, nowEpochMillis())
        val body = DeviceLinkWire.body(MAX_REQUEST_BYTES) { JSONObject().put("grantSecretBase64", grantSecret.canonicalBase64()) }
        call(scope, "challenge", body) { json ->
            DeviceLinkWire.keys(json, DeviceLinkWire.scopeKeys + setOf("challengeId", "nonceBase64"))
            val actual = DeviceLinkWire.scope(json, nowEpochMillis(), future = false, requireExactKeys = false)
            // The reply must echo the requested scope, and its challengeId must equal the link id.
            // A mismatch throws, and request reports that as INVALID_DEVICE_LINK.
            require(actual == scope && DeviceLinkWire.string(json, "challengeId") == scope.linkId)
            DeviceLinkChallenge(actual, DeviceLinkWire.canonicalBase64(DeviceLinkWire.string(json, "nonceBase64"), 32))
        }
    }

    override suspend fun proof(
        scope: DeviceLinkScope,
        grantSecret: DeviceLinkSecret,
        proof: DeviceEnrollmentCompleteRequest
    ): NetworkResult<DeviceLinkStatus> = request {
        DeviceLinkWire.requireLive(scope, nowEpochMillis())
        val value = DeviceLinkWire.snapshotProof(proof, scope)
        // The fingerprint is taken from the same snapshot that is sent, so the returned status can
        // be tied to the submitted key.
        val fingerprint = DeviceLinkWire.keyFingerprint(value.publicKeySpki)
        val body = DeviceLinkWire.proofBody(grantSecret, value)
        call(scope, "proof", body) { json ->
            val status = DeviceLinkWire.status(json, nowEpochMillis())
            // Any other state, even with a matching scope, is rejected.
            require(status.scope == scope && status.state in setOf(DeviceLinkState.PROVED, DeviceLinkState.APPROVED, DeviceLinkState.COMMITTED))
            require(status.targetPublicKeySha256 == fingerprint)
            status
        }
    }

    override suspend fun complete(
        scope: DeviceLinkScope,
        grantSecret: DeviceLinkSecret,
        proof: DeviceEnrollmentCompleteRequest
    ): NetworkResult<DeviceLinkCompletion> = request {
        DeviceLinkWire.requireLive(scope, nowEpochMillis())
        val value = DeviceLinkWire.snapshotProof(proof, scope)
        val body = DeviceLinkWire.proofBody(grantSecret, value)
        // Checks on the completion reply are left to DeviceLinkWire.completion, which also
        // receives the endpoint.
        call(scope, "complete", body) { json -> DeviceLinkWire.completion(json, endpoint, scope, nowEpochMillis()) }
    }

    private suspend fun <T> request(block: suspend () -> NetworkResult<T>): NetworkResult<T> =
        try {
            block()
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is never reported as a
            // device-link failure.
            throw exception
        } catch (_: Exception) {
            NetworkResult.Failure("INVALID_DEVICE_LINK")
        }

    private suspend fun <T> call(scope: DeviceLinkScope, action: String, body: ByteArray, parse: (JSONObject) -> T): NetworkResult<T> {
        val response = try {
            engine.execute(BackendHttpRequest(BackendHttpMethod.POST, endpoint.resolve("/v1/device-links/${scope.linkId}/$action"), mapOf("Accept" to "application/json", "Content-Type" to "application/json; charset=utf-8"), body))
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            return NetworkResult.Failure("NETWORK_IO")
        }
        // Non-2xx responses go to DeviceLinkWire.error and are not parsed. Exceptions that escape
        // parse reach request and become INVALID_DEVICE_LINK.
        return if (response.statusCode in 200..299) DeviceLinkWire.parse(response, 200, parse) else DeviceLinkWire.error(response)
    }

    /**
     * Only the challenge body is built with this limit.
     */
    private companion object { private const val MAX_REQUEST_BYTES = 1024 }
}
