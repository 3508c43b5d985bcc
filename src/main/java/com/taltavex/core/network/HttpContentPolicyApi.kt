/*
 * Implements ContentPolicyApi over an authenticated HTTP transport bound to one backend session.
 * Each public operation runs inside request, which refuses to act when the transport is not
 * configured for the session's endpoint and turns any non-cancellation exception into a generic
 * failure. Inside it, arguments are validated, a JSON body is built by body, and call sends it and
 * hands the decoded reply to a parser lambda. Each parser checks the echoed fields against the
 * session or the caller's arguments with require, so any mismatch ends as INVALID_CONTENT_POLICY.
 * The clock is injectable through nowEpochMillis.
 */
package com.taltavex.core.network

import com.taltavex.core.protocol.EphemeralOneViewReference
import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class HttpContentPolicyApi(
    private val session: BackendSessionConfiguration,
    private val transport: AuthenticatedBackendTransport,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
) : ContentPolicyApi {
    override val endpoint: BackendEndpoint get() = session.endpoint

    /**
     * True only when the session identity matches and the transport is configured for the given
     * session's endpoint.
     */
    override fun isBoundTo(session: BackendSessionConfiguration): Boolean =
        this.session.sameSessionAs(session) && transport.isConfiguredFor(session.endpoint)

    override suspend fun announce(): NetworkResult<ContentCapabilityAnnouncement> = request {
        // Sends policyVersion 1 and accepts only a 200 reply that echoes this session's account,
        // this device and version 1.
        call(
            BackendHttpMethod.PUT,
            "/v1/content-capabilities",
            body(JSONObject().put("policyVersion", 1)),
            200,
        ) { json ->
            ContentPolicyWire.keys(json, setOf("protocolVersion", "accountId", "deviceId", "policyVersion"))
            require(ContentPolicyWire.string(json, "protocolVersion") == "RAVEN_CONTENT_POLICY_V1")
            require(ContentPolicyWire.string(json, "accountId") == session.accountId)
            require(ContentPolicyWire.int(json, "deviceId") == session.deviceId)
            require(ContentPolicyWire.int(json, "policyVersion") == 1)
            ContentCapabilityAnnouncement(session.accountId, session.deviceId)
        }
    }

    override suspend fun hints(accountId: String): NetworkResult<ContentCapabilityHints> = request {
        // Validation runs before encoding, so a malformed id throws inside request and fails
        // without any network call.
        ContentPolicyWire.account(accountId)
        // URLEncoder is form encoding and turns a space into "+", which a path does not read as a
        // space; for example "a b" becomes "a%20b".
        val encoded = URLEncoder.encode(accountId, Charsets.UTF_8.name()).replace("+", "%20")
        call(BackendHttpMethod.GET, "/v1/accounts/$encoded/content-capabilities", ByteArray(0), 200) { json ->
            ContentPolicyWire.keys(
                json,
                setOf(
                    "protocolVersion", "accountId", "directoryRevision",
                    "activeDeviceIds", "capableDeviceIds",
                ),
            )
            require(ContentPolicyWire.string(json, "protocolVersion") == "RAVEN_CONTENT_POLICY_V1")
            require(ContentPolicyWire.string(json, "accountId") == accountId)
            val revision = ContentPolicyWire.string(json, "directoryRevision")
            // The pattern allows up to 19 digits with no leading zero, and toLongOrNull rejects
            // 19-digit values above Long.MAX_VALUE, such as "9999999999999999999". The revision is
            // still passed on as a string.
            require(revision.matches(Regex("0|[1-9][0-9]{0,18}")) && revision.toLongOrNull() != null)
            val active = ContentPolicyWire.ids(json.getJSONArray("activeDeviceIds"))
            val capable = ContentPolicyWire.ids(json.getJSONArray("capableDeviceIds"))
            // Every capable device must also be active, or the whole reply is rejected.
            require(capable.all { it in active })
            ContentCapabilityHints(accountId, revision, active, capable)
        }
    }

    override suspend fun registerOneView(
        reference: EphemeralOneViewReference,
        recipientAccountId: String,
        expiresAtEpochMillis: Long,
    ): NetworkResult<OneViewRegistration> = request {
        ContentPolicyWire.account(recipientAccountId)
        ContentPolicyWire.id(reference.viewId)
        // Checked before sending, so an expiry that has passed or lies too far ahead never reaches
        // the backend.
        requireLive(expiresAtEpochMillis)
        val request = reference.useCopy { grant ->
            body(
                JSONObject()
                    .put("viewId", reference.viewId)
                    .put("grantSecretBase64", ContentPolicyWire.base64(grant))
                    .put("recipientAccountId", recipientAccountId)
                    .put("expiresAtEpochMillis", expiresAtEpochMillis),
            )
        }
        call(BackendHttpMethod.POST, "/v1/one-view", request, 201) { json ->
            val registration = ContentPolicyWire.registration(json, "REGISTERED", session)
            // The backend must echo exactly what was sent, and the source must be this session's
            // own account and device.
            require(
                registration.viewId == reference.viewId &&
                    registration.source == MessagingDeviceAddress(
                        MessagingAccountId(session.accountId), session.deviceId)
                    && registration.recipientAccountId == recipientAccountId &&
                    registration.expiresAtEpochMillis == expiresAtEpochMillis,
            )
            // Checked again after the round trip, because a reply that arrives after the expiry
            // must fail as well.
            requireLive(expiresAtEpochMillis)
            registration
        }
    }

    override suspend fun claimOneView(
        reference: EphemeralOneViewReference,
        expectedSource: MessagingDeviceAddress,
        expiresAtEpochMillis: Long,
        nonce: OneViewClaimNonce,
    ): NetworkResult<OneViewClaimPermission> = request {
        ContentPolicyWire.id(reference.viewId)
        ContentPolicyWire.account(expectedSource.accountId.value)
        require(expectedSource.deviceId > 0)
        // With sourceClaim, the allowed lifetime grows by CLOCK_SKEW_MILLIS.
        requireLive(expiresAtEpochMillis, sourceClaim = true)
        val request = reference.useCopy { grant ->
            nonce.useCopy { claimNonce ->
                body(
                    JSONObject()
                        .put("grantSecretBase64", ContentPolicyWire.base64(grant))
                        .put("claimNonceBase64", ContentPolicyWire.base64(claimNonce))
                        .put("sourceAccountId", expectedSource.accountId.value)
                        .put("sourceDeviceId", expectedSource.deviceId)
                        .put("expiresAtEpochMillis", expiresAtEpochMillis),
                )
            }
        }
        call(BackendHttpMethod.POST, "/v1/one-view/${reference.viewId}/claim", request, 200) { json ->
            val common = ContentPolicyWire.registration(
                json, "CLAIMED", session,
                setOf("winnerDeviceId", "claimNonceBase64", "claimedAtEpochMillis"),
            )
            // A claim is accepted only if it is addressed to this session's account and comes from
            // the expected source.
            require(
                common.viewId == reference.viewId &&
                    common.source == expectedSource &&
                    common.recipientAccountId == session.accountId &&
                    common.expiresAtEpochMillis == expiresAtEpochMillis,
            )
            val winner = ContentPolicyWire.int(json, "winnerDeviceId")
            // If another device won the claim, this device gets a failure rather than a
            // permission.
            require(winner == session.deviceId)
            val claimedAt = ContentPolicyWire.long(json, "claimedAtEpochMillis")
            val now = nowEpochMillis()
            requireLive(expiresAtEpochMillis, sourceClaim = true)
            // claimedAt must be positive, earlier than expiry, no later than now plus the skew,
            // and at most the maximum lifetime plus the skew before expiry. For example, with a
            // 1,000 ms skew, a claimedAt 2,000 ms ahead of now is rejected.
            require(
                claimedAt in 1..<expiresAtEpochMillis &&
                    claimedAt <= now + RavenContentPolicyProtocol.CLOCK_SKEW_MILLIS &&
                    expiresAtEpochMillis - claimedAt <= RavenContentPolicyProtocol.MAX_LIFETIME_MILLIS + RavenContentPolicyProtocol.CLOCK_SKEW_MILLIS,
            )
            val returnedNonce = ContentPolicyWire.decode32(ContentPolicyWire.string(json, "claimNonceBase64"))
            try {
                // MessageDigest.isEqual compares the whole arrays without stopping at the first
                // differing byte.
                require(nonce.useCopy { MessageDigest.isEqual(returnedNonce, it) })
                OneViewClaimPermission(
                    common.viewId, common.source, common.recipientAccountId, winner,
                    claimedAt, expiresAtEpochMillis, returnedNonce, session,
                )
            } finally {
                returnedNonce.fill(0)
            }
        }
    }

    // The expiry must lie ahead of now and within the maximum lifetime; claims get five extra minutes.
    private fun requireLive(expiryEpochMillis: Long, sourceClaim: Boolean = false) {
        val now = nowEpochMillis()
        // now must be positive and leave room for adding CLOCK_SKEW_MILLIS, which happens both
        // here and in the claim check, without overflow.
        require(now in 1..Long.MAX_VALUE - RavenContentPolicyProtocol.CLOCK_SKEW_MILLIS)
        val maxLifetime = RavenContentPolicyProtocol.MAX_LIFETIME_MILLIS + if (sourceClaim) RavenContentPolicyProtocol.CLOCK_SKEW_MILLIS else 0L
        // Because expiry > now ≥ 1, the subtraction cannot overflow. For example, with now 1000,
        // an expiry of 1000 fails, while 1001 passes if maxLifetime is at least 1.
        require(expiryEpochMillis > now && expiryEpochMillis - now <= maxLifetime)
    }

    private suspend fun <T> request(block: suspend () -> NetworkResult<T>): NetworkResult<T> {
        if (!transport.isConfiguredFor(session.endpoint)) {
            // Returned before block runs, so no validation or request happens for a mismatched
            // endpoint.
            return NetworkResult.Failure("AUTH_SESSION_MISMATCH")
        }
        return try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            NetworkResult.Failure("INVALID_CONTENT_POLICY")
        }
    }

    /**
     * throwOnInvalidSequence makes malformed UTF-16, such as an unpaired surrogate, throw, and
     * request catches it. The 2,048 limit counts encoded bytes, not characters.
     */
    private fun body(json: JSONObject): ByteArray = json.toString()
        .encodeToByteArray(throwOnInvalidSequence = true)
        .also { require(it.size <= 2_048) }

    // The request body may carry secrets, so it is wiped once the call is done.
    private suspend fun <T> call(
        method: BackendHttpMethod,
        path: String,
        body: ByteArray,
        successCode: Int,
        parse: (JSONObject) -> T,
    ): NetworkResult<T> = try {
        // Transport failures pass through unchanged with their own code. Successful replies are
        // parsed against the expected status code.
        when (val response = transport.execute(method, path, body, session = session)) {
            is NetworkResult.Failure -> response
            is NetworkResult.Success ->
                ContentPolicyWire.parse(response.value, successCode, parse)
        }
    } finally {
        body.fill(0)
    }
}
