/*
 * Runs a two-step device enrollment against the backend: `requestChallenge` fetches a nonce, then
 * `completeEnrollment` posts the signed proof and attestation chain. Each call first builds and
 * validates its body through `encode`, returning a failure without any network call if that fails.
 * Only then does it post through the transport. `parse` checks the HTTP envelope before the
 * field-level checks run. Any failed check becomes a `NetworkResult.Failure` with a fixed code,
 * while cancellation is rethrown. The injected clock bounds challenge expiry and enrollment time
 * to a five-minute window.
 */
package com.taltavex.core.network

import com.taltavex.core.model.DeviceId
import java.util.Base64
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Device enrollment over the authenticated backend transport.
 *
 * Server responses are accepted only when they are strictly well formed and the reported enrollment
 * status agrees with the server-attested trust evidence.
 */
public class AuthenticatedDeviceEnrollmentApi(
    private val transport: AuthenticatedBackendTransport,
    private val localDeviceId: Int,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
) : DeviceEnrollmentApi {
    init {
        // Must be positive because its decimal form must match the server's `deviceId` in
        // `completeEnrollment`.
        require(localDeviceId > 0)
    }

    override suspend fun requestChallenge(
        request: DeviceEnrollmentChallengeRequest,
    ): NetworkResult<DeviceEnrollmentChallengeResponse> {
        // The encoded challenge request may be at most 2,048 bytes.
        val body = encode("MALFORMED_ENROLLMENT_CHALLENGE_REQUEST", 2_048) {
            require(request.requestId.isValidId())
            JSONObject()
                .put("requestId", request.requestId)
                .put("metadata", request.metadata.toJson())
        }
        if (body is NetworkResult.Failure) return body
        // Only a `Success` body reaches this point, because a `Failure` returned on the line
        // above.
        return when (val response = transport.execute(
            BackendHttpMethod.POST,
            CHALLENGE_PATH,
            (body as NetworkResult.Success<ByteArray>).value,
        )) {
            is NetworkResult.Failure -> response
            is NetworkResult.Success -> parse(response.value, "MALFORMED_ENROLLMENT_CHALLENGE") { root ->
                root.requireKeys("challengeId", "nonceBase64", "expiresAtEpochMillis")
                val challengeId = root.string("challengeId")
                require(challengeId.isValidId())
                // The nonce must be the canonical Base64 of exactly 32 bytes, which is 44
                // characters.
                val result = DeviceEnrollmentChallengeResponse(
                    challengeId = challengeId,
                    nonce = root.string("nonceBase64").canonicalBase64(32),
                    expiresAtEpochMillis = root.positiveLong("expiresAtEpochMillis"),
                )
                val now = nowEpochMillis()
                // Expiry must lie strictly in the future and no more than five minutes ahead. With
                // now = 1,000, an expiry of 301,000 passes and 301,001 fails.
                require(now > 0 && result.expiresAtEpochMillis > now &&
                    result.expiresAtEpochMillis - now <= MAX_CLOCK_WINDOW_MILLIS)
                result
            }
        }
    }

    override suspend fun completeEnrollment(
        request: DeviceEnrollmentCompleteRequest,
    ): NetworkResult<DeviceEnrollmentCompleteResponse> {
        // The cap is 196,608 bytes, which leaves room for up to eight Base64-expanded certificates
        // of 16 KiB each.
        val body = encode("MALFORMED_ENROLLMENT_PROOF", 192 * 1024) {
            require(request.protocolVersion == "RAVEN_DEVICE_ENROLLMENT_V1")
            require(request.idempotencyKey.isValidId() && request.challengeId.isValidId())
            // These size ranges apply to the raw bytes, before Base64 encoding.
            require(request.publicKeySpki.size in 64..1_024)
            require(request.challengeSignature.size in 48..256)
            require(
                request.attestationCertificateChainDer.size in 1..8 &&
                    request.attestationCertificateChainDer.all { it.size in 128..16 * 1_024 },
            )
            JSONObject()
                .put("protocolVersion", request.protocolVersion)
                .put("idempotencyKey", request.idempotencyKey)
                .put("challengeId", request.challengeId)
                .put("publicKeySpkiBase64", Base64.getEncoder().encodeToString(request.publicKeySpki))
                .put(
                    "challengeSignatureBase64",
                    Base64.getEncoder().encodeToString(request.challengeSignature),
                )
                .put(
                    "attestationCertificateChainDerBase64",
                    JSONArray().apply {
                        request.attestationCertificateChainDer.forEach {
                            put(Base64.getEncoder().encodeToString(it))
                        }
                    },
                )
                .put("metadata", request.metadata.toJson())
                .put("clientReportedSecurityLevel", request.clientReportedSecurityLevel.name)
        }
        if (body is NetworkResult.Failure) return body
        // The request's idempotency key goes to the transport as well as into the body.
        return when (val response = transport.execute(
            BackendHttpMethod.POST,
            COMPLETE_PATH,
            (body as NetworkResult.Success<ByteArray>).value,
            idempotencyKey = request.idempotencyKey,
        )) {
            is NetworkResult.Failure -> response
            is NetworkResult.Success -> parse(response.value, "MALFORMED_ENROLLMENT_RESPONSE") { root ->
                root.requireKeys("deviceId", "status", "trust", "enrolledAtEpochMillis")
                // The server must echo this client's own id, and the result is built from
                // `localDeviceId`, not from the server string.
                require(root.string("deviceId") == localDeviceId.toString())
                // `valueOf` throws on an unknown name, and `parse` turns that into
                // `MALFORMED_ENROLLMENT_RESPONSE`.
                val status = DeviceEnrollmentStatus.valueOf(root.string("status"))
                require(status == DeviceEnrollmentStatus.ACTIVE || status == DeviceEnrollmentStatus.HIGH_RISK)
                // `trust` must be a nested object, not a string or array.
                val trust = root.get("trust").let {
                    require(it is JSONObject)
                    it
                }
                // `requireKeys` demands the exact key set, so a missing key or an extra key both
                // fail.
                trust.requireKeys("securityLevel", "verifiedBoot", "appIdentityVerified", "source")
                val parsedTrust = DeviceEnrollmentTrust(
                    securityLevel = ServerAttestedSecurityLevel.valueOf(trust.string("securityLevel")),
                    verifiedBoot = trust.readBoolean("verifiedBoot"),
                    appIdentityVerified = trust.readBoolean("appIdentityVerified"),
                    source = DeviceTrustSource.valueOf(trust.string("source")),
                )
                // ACTIVE is accepted only with hardware-backed, verified-boot and app-identity evidence.
                val mayActivate = parsedTrust.securityLevel != ServerAttestedSecurityLevel.SOFTWARE &&
                    parsedTrust.verifiedBoot && parsedTrust.appIdentityVerified
                // This check works both ways. ACTIVE without full evidence fails, and so does
                // HIGH_RISK with full evidence. For example, a SOFTWARE level with ACTIVE status
                // is rejected.
                require((status == DeviceEnrollmentStatus.ACTIVE) == mayActivate)
                val enrolledAt = root.positiveLong("enrolledAtEpochMillis")
                val now = nowEpochMillis()
                // A past enrollment time is accepted at any distance, but a future one may be at
                // most five minutes ahead of the local clock.
                require(now > 0 && (enrolledAt <= now || enrolledAt - now <= MAX_CLOCK_WINDOW_MILLIS))
                DeviceEnrollmentCompleteResponse(
                    deviceId = DeviceId(localDeviceId.toString()),
                    status = status,
                    trust = parsedTrust,
                    enrolledAtEpochMillis = enrolledAt,
                )
            }
        }
    }

    /**
     * Runs the builder, UTF-8 encodes the JSON and enforces `maxBytes`. Any exception, including a
     * failed `require`, becomes `Failure(code)`.
     */
    private inline fun encode(
        code: String,
        maxBytes: Int,
        block: () -> JSONObject,
    ): NetworkResult<ByteArray> = try {
        // Strict encoding throws on malformed surrogate pairs instead of substituting characters.
        val body = block().toString().encodeToByteArray(throwOnInvalidSequence = true)
        require(body.size <= maxBytes)
        NetworkResult.Success(body)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (cause: Exception) {
        NetworkResult.Failure(code)
    }

    private inline fun <T> parse(
        response: BackendHttpResponse,
        code: String,
        block: (JSONObject) -> T,
    ): NetworkResult<T> = try {
        // Only status 200 is accepted.
        require(response.statusCode == 200)
        // Header names are matched case-insensitively, and all values are merged. Exactly one
        // Content-Type is required, and its parameters such as charset are ignored.
        val media = response.headers.entries
            .filter { it.key.equals("Content-Type", ignoreCase = true) }
            .flatMap { it.value }
        require(media.size == 1 && media.single().substringBefore(';').trim().equals("application/json", true))
        val cache = response.headers.entries
            .filter { it.key.equals("Cache-Control", ignoreCase = true) }
            .flatMap { it.value }
        // At least one comma-separated Cache-Control directive must be `no-store`.
        require(cache.flatMap { it.split(',') }.any { it.trim().equals("no-store", true) })
        // The body goes through `StrictAccountDeviceJson.decodeAndValidate` with a 4,096 limit
        // before `JSONObject` parses it.
        val json = JSONObject(
            StrictAccountDeviceJson.decodeAndValidate(
                response.body,
                4_096,
            ),
        )
        // Exceptions thrown by the caller's block are caught below too, so field checks map to the
        // same failure code.
        NetworkResult.Success(block(json))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (cause: Exception) {
        NetworkResult.Failure(code)
    }

    private fun AndroidDeviceClientMetadata.toJson(): JSONObject {
        // The OS API level must be in 28..10,000 and the version code positive.
        require(appVersionName.isValid(64) && appVersionCode > 0 && osApiLevel in 28..10_000)
        require(manufacturer.isValid(128) && model.isValid(128))
        return JSONObject()
            .put("appVersionName", appVersionName)
            .put("appVersionCode", appVersionCode)
            .put("osApiLevel", osApiLevel)
            .put("manufacturer", manufacturer)
            .put("model", model)
    }

    /**
     * Rejects blank strings, strings over `maxChars`, ISO control characters and text that cannot
     * be strictly UTF-8 encoded.
     */
    private fun String.isValid(maxChars: Int): Boolean = isNotBlank() &&
        length <= maxChars && none(Char::isISOControl) &&
        runCatching { encodeToByteArray(throwOnInvalidSequence = true) }.isSuccess

    /**
     * Ids are 8 to 128 characters drawn from letters, digits, dot, underscore, colon and hyphen.
     */
    private fun String.isValidId(): Boolean = matches(Regex("[A-Za-z0-9._:-]{8,128}"))

    private fun String.canonicalBase64(size: Int): ByteArray {
        // Padded Base64 length for `size` bytes. For 32 bytes, (34 / 3) × 4 = 44.
        val expectedLength = ((size + 2) / 3) * 4
        require(length == expectedLength)
        val decoded = Base64.getDecoder().decode(this)
        // Re-encoding must reproduce the input exactly, which rejects alternative forms that
        // decode to the same bytes.
        require(decoded.size == size && Base64.getEncoder().encodeToString(decoded) == this)
        return decoded
    }

    private fun JSONObject.requireKeys(vararg names: String) {
        // Set equality, so the object must hold exactly these keys and no others.
        require(keys().asSequence().toSet() == names.toSet())
    }

    private fun JSONObject.string(name: String): String = get(name).let {
        require(it is String)
        it
    }

    private fun JSONObject.readBoolean(name: String): Boolean = get(name).let {
        require(it is Boolean)
        it
    }

    private fun JSONObject.positiveLong(name: String): Long {
        val value = get(name)
        // Only integral JSON numbers pass. Doubles and numeric strings are rejected, and so are
        // zero and negative values.
        require(value is Int || value is Long)
        return (value as Number).toLong().also { require(it > 0) }
    }

    private companion object {
        public const val CHALLENGE_PATH: String = "/v1/devices/enrollment/challenge"
        public const val COMPLETE_PATH: String = "/v1/devices/enrollment/complete"

        /**
         * Five minutes, 300,000 ms, used for both challenge expiry and enrollment-time skew.
         */
        public const val MAX_CLOCK_WINDOW_MILLIS: Long = 5 * 60 * 1_000L
    }
}
