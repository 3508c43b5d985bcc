package com.taltavex.core.network

import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Client for the source side of device linking. Each operation runs inside request, which checks
 * the transport first. It then goes through call, which sends the request with the bound session
 * and passes the reply to DeviceLinkWire.parse. nowEpochMillis is injected so the time given to
 * the parsers can be controlled.
 */
class HttpDeviceLinkSourceApi(
    private val session: BackendSessionConfiguration,
    private val transport: AuthenticatedBackendTransport,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
) : DeviceLinkSourceApi {
    /**
     * Bound only when the stored session matches by sameSessionAs and the transport is configured
     * for the given session's endpoint.
     */
    override fun isBoundTo(session: BackendSessionConfiguration): Boolean =
        this.session.sameSessionAs(session) && transport.isConfiguredFor(session.endpoint)

    override suspend fun create(requestId: String, directoryRevision: String, grantSecret: DeviceLinkSecret): NetworkResult<DeviceLinkScope> = request {
        // Arguments are checked before any body is built or sent; a failed require throws, and
        // request turns that into INVALID_DEVICE_LINK.
        require(DeviceLinkWire.validId(requestId) && DeviceLinkWire.validRevision(directoryRevision))
        call(
            BackendHttpMethod.POST,
            "/v1/device-links",
            DeviceLinkWire.body(2_048) {
                // The grant secret is sent in its canonical base64 form alongside the request id
                // and revision.
                JSONObject()
                    .put("requestId", requestId)
                    .put("directoryRevision", directoryRevision)
                    .put("grantSecretBase64", grantSecret.canonicalBase64())
            },
            201,
        ) { body ->
            DeviceLinkWire.scope(body, nowEpochMillis(), true).also {
                // The created scope must belong to this session's account and device and echo the
                // requested revision. Otherwise require throws, and the caller gets a Failure even
                // though the server returned 201.
                sourceScope(it)
                require(it.directoryRevision == directoryRevision)
            }
        }
    }

    override suspend fun status(linkId: String): NetworkResult<DeviceLinkStatus> = request {
        require(DeviceLinkWire.validLinkId(linkId))
        // GET and DELETE send an empty body, and call's default expected status of 200 applies.
        call(BackendHttpMethod.GET, "/v1/device-links/$linkId", ByteArray(0)) { body ->
            DeviceLinkWire.status(body, nowEpochMillis()).also { status -> sourceScope(status.scope); require(status.scope.linkId == linkId) }
        }
    }

    override suspend fun approve(linkId: String, requestId: String, directoryRevision: String, targetPublicKeySha256: String): NetworkResult<DeviceLinkStatus> = request {
        require(DeviceLinkWire.validLinkId(linkId) && DeviceLinkWire.validId(requestId) && DeviceLinkWire.validRevision(directoryRevision))
        // Accepts exactly 64 lowercase hex characters, the length of a hex SHA-256 digest;
        // uppercase input is rejected.
        require(targetPublicKeySha256.matches(Regex("[a-f0-9]{64}")))
        call(
            BackendHttpMethod.POST,
            "/v1/device-links/$linkId/approve",
            DeviceLinkWire.body(2_048) {
                JSONObject()
                    .put("requestId", requestId)
                    .put("directoryRevision", directoryRevision)
                    .put("targetPublicKeySha256", targetPublicKeySha256)
            },
        ) { body ->
            DeviceLinkWire.status(body, nowEpochMillis()).also { status ->
                sourceScope(status.scope)
                require(status.scope.linkId == linkId && status.scope.directoryRevision == directoryRevision)
                // The reply counts only if the link is APPROVED or COMMITTED and echoes the same
                // target key hash.
                require(status.state in setOf(DeviceLinkState.APPROVED, DeviceLinkState.COMMITTED) && status.targetPublicKeySha256 == targetPublicKeySha256)
            }
        }
    }

    override suspend fun abort(linkId: String): NetworkResult<DeviceLinkStatus> = request {
        require(DeviceLinkWire.validLinkId(linkId))
        call(BackendHttpMethod.DELETE, "/v1/device-links/$linkId", ByteArray(0)) { body ->
            DeviceLinkWire.status(body, nowEpochMillis(), false).also { status ->
                sourceScope(status.scope)
                // Abort succeeds only when the server reports ABORTED for this exact link.
                require(status.scope.linkId == linkId && status.state == DeviceLinkState.ABORTED)
            }
        }
    }

    private fun sourceScope(scope: DeviceLinkScope) {
        // Checks against the constructor's session, not against any session passed to isBoundTo.
        require(scope.accountId == session.accountId && scope.sourceDeviceId == session.deviceId)
    }

    // Any non-cancellation failure while building, sending or validating turns into INVALID_DEVICE_LINK.
    private suspend fun <T> request(block: suspend () -> NetworkResult<T>): NetworkResult<T> {
        // Checked before block runs, so a mismatched transport yields AUTH_SESSION_MISMATCH
        // without building a body or sending anything.
        if (!transport.isConfiguredFor(session.endpoint)) return NetworkResult.Failure("AUTH_SESSION_MISMATCH")
        return try {
            block()
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as
            // INVALID_DEVICE_LINK.
            throw error
        } catch (error: Exception) {
            NetworkResult.Failure("INVALID_DEVICE_LINK")
        }
    }

    /**
     * Transport failures pass through unchanged. Only a Success reaches DeviceLinkWire.parse,
     * together with the expected status code and the parser.
     */
    private suspend fun <T> call(
        method: BackendHttpMethod,
        path: String,
        body: ByteArray,
        status: Int = 200,
        parse: (JSONObject) -> T,
    ): NetworkResult<T> = when (val response = transport.execute(
        method = method,
        path = path,
        body = body,
        session = session,
    )) {
        is NetworkResult.Failure -> response
        is NetworkResult.Success -> DeviceLinkWire.parse(response.value, status, parse)
    }
}
