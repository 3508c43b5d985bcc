/*
 * Performs the app's authenticated backend calls: ciphertext delivery, people search, nearby
 * discovery, the recipient device directory and prekey bundle fetches. Each public method checks
 * its arguments with require, builds a path and, where needed, a UTF-8 JSON body, then hands them
 * to transport.execute. It passes the result through parseResponse, which decodes the JSON reply
 * into a typed value. Argument errors throw to the caller before any request is made. Transport
 * failures pass through unchanged, and any exception while decoding becomes one
 * MALFORMED_BACKEND_RESPONSE failure.
 */
package com.taltavex.core.network

import org.json.JSONArray
import org.json.JSONObject

/** Authenticated Raven backend operations. */
public class AuthenticatedRavenBackendApi(
    private val transport: AuthenticatedBackendTransport,
) : SecureMessagingApi, E2eeDeviceDirectoryApi, RavenAccountDirectoryApi, RavenNearbyApi {

    override suspend fun submitCiphertext(
        request: CiphertextDeliveryRequest,
        idempotencyKey: String,
    ): NetworkResult<CiphertextDeliveryReceipt> {
        // The suppressPush key is written only when the flag is true, so the body never carries an
        // explicit false.
        val body = JSONObject()
            .put("protocolVersion", request.protocolVersion)
            .put("messageId", request.messageId)
            .put("senderAccountId", request.senderAccountId)
            .put("senderDeviceId", request.senderDeviceId)
            .put("recipientAccountId", request.recipientAccountId)
            .put("recipientDeviceId", request.recipientDeviceId)
            .put("ciphertextKind", request.ciphertextKind)
            .put("ciphertextBase64", request.ciphertextBase64)
            .put("createdAtEpochMillis", request.createdAtEpochMillis)
            .apply { if (request.suppressPush) put("suppressPush", true) }
            .toString()
            .encodeToByteArray()
        // The caller's idempotencyKey is forwarded unchanged. In the receipt only requestId may be
        // absent, and every other field is required.
        return transport.execute(
            method = BackendHttpMethod.POST,
            path = "/v1/messages",
            body = body,
            idempotencyKey = idempotencyKey,
        ).parseResponse { json ->
            CiphertextDeliveryReceipt(
                messageId = json.requiredString("messageId"),
                recipientDeviceId = json.requiredPositiveInt("recipientDeviceId"),
                acceptedAtEpochMillis = json.requiredPositiveLong("acceptedAtEpochMillis"),
                requestId = json.optionalString("requestId"),
            )
        }
    }

    override suspend fun searchPeople(
        query: String,
        limit: Int,
    ): NetworkResult<List<RavenDirectoryPerson>> {
        // Trimming runs before a single leading @ is removed. So "  @ab " becomes "ab", "@@ab"
        // becomes "@ab" and "@ ab" becomes " ab" (length 3).
        val normalized = query.trim().removePrefix("@")
        // These require checks sit outside parseResponse, so a bad query or limit throws
        // IllegalArgumentException rather than returning a NetworkResult.Failure.
        require(normalized.length in 2..64) { "Search query must contain 2..64 characters" }
        require(limit in 1..50) { "Search limit must be 1..50" }
        // The query goes through encodePathSegment even though it lands in the query string. The
        // limit is inserted raw because it is already bounded to 1..50.
        return transport.execute(
            method = BackendHttpMethod.GET,
            path = "/v1/accounts/search?q=${encodePathSegment(normalized)}&limit=$limit",
        ).parseResponse { json ->
            val people = json.optJSONArray("people") ?: throw IllegalArgumentException("Missing people")
            // A missing array or any non-object entry throws, and parseResponse turns that into a
            // malformed failure. One bad entry therefore discards the whole result, not just that
            // person.
            buildList(people.length()) {
                repeat(people.length()) { index ->
                    val item = people.optJSONObject(index) ?: throw IllegalArgumentException("Invalid person entry")
                    // When optionalString yields null for displayName, the accountId stands in as
                    // the shown name.
                    val accountId = item.requiredString("accountId")
                    add(
                        RavenDirectoryPerson(
                            accountId = accountId,
                            displayName = item.optionalString("displayName") ?: accountId,
                            activeDeviceCount = item.requiredPositiveInt("activeDeviceCount"),
                        ),
                    )
                }
            }
        }
    }

    override suspend fun discoverNearby(
        latitude: Double,
        longitude: Double,
        sessionId: String,
    ): NetworkResult<RavenNearbyDiscovery> {
        // Both ranges are inclusive, so 90.0 and -180.0 pass. NaN fails every range check and is
        // rejected.
        require(latitude in -90.0..90.0) { "Invalid latitude" }
        require(longitude in -180.0..180.0) { "Invalid longitude" }
        // The session id is checked by character count only; its content is not inspected.
        require(sessionId.length in 16..128) { "Invalid nearby session id" }
        val body = JSONObject()
            .put("latitude", latitude)
            .put("longitude", longitude)
            .put("sessionId", sessionId)
            .toString()
            .encodeToByteArray()
        return transport.execute(
            method = BackendHttpMethod.POST,
            path = "/v1/nearby/discover",
            body = body,
        ).parseResponse { json ->
            val people = json.optJSONArray("people") ?: throw IllegalArgumentException("Missing nearby people")
            // The people list is decoded before expiresInSeconds is read. A fault in either yields
            // the same single malformed failure.
            RavenNearbyDiscovery(
                people = buildList(people.length()) {
                    repeat(people.length()) { index ->
                        val item = people.optJSONObject(index) ?: throw IllegalArgumentException("Invalid nearby person")
                        val accountId = item.requiredString("accountId")
                        add(
                            RavenDirectoryPerson(
                                accountId = accountId,
                                displayName = item.optionalString("displayName") ?: accountId,
                                activeDeviceCount = item.requiredPositiveInt("activeDeviceCount"),
                            ),
                        )
                    }
                },
                expiresInSeconds = json.requiredPositiveInt("expiresInSeconds"),
            )
        }
    }

    /**
     * No argument checks are made here. The accountId in the result is read from the response body
     * and is not compared with the requested accountId.
     */
    override suspend fun listRecipientDevices(
        accountId: String,
    ): NetworkResult<RecipientDeviceDirectoryResponse> =
        transport.execute(
            method = BackendHttpMethod.GET,
            path = "/v1/accounts/${encodePathSegment(accountId)}/devices",
        ).parseResponse { json ->
            val devices = json.optJSONArray("devices") ?: throw IllegalArgumentException("Missing devices")
            RecipientDeviceDirectoryResponse(
                accountId = json.requiredString("accountId"),
                directoryRevision = json.optionalString("directoryRevision"),
                devices = buildList(devices.length()) {
                    repeat(devices.length()) { index ->
                        val item = devices.optJSONObject(index) ?: throw IllegalArgumentException("Invalid device entry")
                        add(
                            RecipientDeviceDescriptor(
                                accountId = item.requiredString("accountId"),
                                deviceId = item.requiredPositiveInt("deviceId"),
                                status = runCatching {
                                    // valueOf matches enum constant names exactly and
                                    // case-sensitively. An unknown status is wrapped here, and
                                    // parseResponse then absorbs it into a malformed failure.
                                    DirectoryDeviceStatus.valueOf(item.requiredString("status"))
                                }.getOrElse { throw IllegalArgumentException("Invalid directory device status", it) },
                            ),
                        )
                    }
                },
            )
        }

    override suspend fun fetchPreKeyBundle(
        accountId: String,
        deviceId: Int,
    ): NetworkResult<RecipientPreKeyBundleResponse> {
        // A deviceId of 0 or less throws before any request is sent.
        require(deviceId > 0) { "Recipient device id must be positive" }
        // The one-time prekey id and public key are read independently, so either may be null
        // without the other. The signed and Kyber prekey ids accept 0, while deviceId and
        // registrationId must be positive.
        return transport.execute(
            method = BackendHttpMethod.GET,
            path = "/v1/accounts/${encodePathSegment(accountId)}/devices/$deviceId/prekey-bundle",
        ).parseResponse { json ->
            RecipientPreKeyBundleResponse(
                accountId = json.requiredString("accountId"),
                deviceId = json.requiredPositiveInt("deviceId"),
                registrationId = json.requiredPositiveInt("registrationId"),
                oneTimePreKeyId = json.optionalInt("oneTimePreKeyId"),
                oneTimePreKeyPublic = json.optionalBase64("oneTimePreKeyPublicBase64"),
                signedPreKeyId = json.requiredNonNegativeInt("signedPreKeyId"),
                signedPreKeyPublic = json.requiredBase64("signedPreKeyPublicBase64"),
                signedPreKeySignature = json.requiredBase64("signedPreKeySignatureBase64"),
                identityKey = json.requiredBase64("identityKeyBase64"),
                kyberPreKeyId = json.requiredNonNegativeInt("kyberPreKeyId"),
                kyberPreKeyPublic = json.requiredBase64("kyberPreKeyPublicBase64"),
                kyberPreKeySignature = json.requiredBase64("kyberPreKeySignatureBase64"),
            )
        }
    }

    /**
     * The function is inline, so decode runs within this try block, and exceptions thrown by the
     * decoders of every public method land in the catch below.
     */
    private inline fun <T> NetworkResult<BackendHttpResponse>.parseResponse(
        decode: (JSONObject) -> T,
    ): NetworkResult<T> = when (this) {
        is NetworkResult.Failure -> this
        is NetworkResult.Success -> try {
            // An empty body is rejected explicitly before JSONObject parsing, and this throw is
            // caught by the catch below.
            if (value.body.isEmpty()) throw IllegalArgumentException("Backend response body is empty")
            NetworkResult.Success(decode(JSONObject(value.body.decodeToString())))
        } catch (_: Exception) {
            // The cause is discarded, so callers see only this code. Only Exception is caught, so
            // Errors still propagate.
            NetworkResult.Failure("MALFORMED_BACKEND_RESPONSE")
        }
    }
}
