/*
 * Checks and builds the JSON for the device-link exchange. Server replies become link scopes,
 * statuses and completions only after exact key sets, integral numbers, expiry windows against a
 * caller-supplied clock, and attestation trust all pass. Outgoing bodies are built through body
 * and proofBody under a byte limit. parse and error first check the status code, the required
 * headers and a size-limited strict JSON body. They turn any thrown failure into a fixed failure
 * code, but pass cancellation through.
 */
package com.taltavex.core.network

import com.taltavex.core.model.DeviceId
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal object DeviceLinkWire {
    /**
     * 90 days in milliseconds (7,776,000,000); completion requires the session expiry to be
     * exactly this far after enrollment.
     */
    internal const val SESSION_LIFETIME = 90L * 24 * 60 * 60 * 1000
    /**
     * Two minutes; an enrollment must fall inside this span before the scope's expiry.
     */
    internal const val GRANT_LIFETIME = 120_000L
    /**
     * Five minutes; the furthest a scope expiry or an enrollment time may lie ahead of the local
     * clock.
     */
    private const val CLOCK_WINDOW = 300_000L
    /**
     * Exact key set of a scope object; status extends it with its own keys.
     */
    val scopeKeys = setOf(
        "protocolVersion",
        "linkId",
        "accountId",
        "sourceDeviceId",
        "targetDeviceId",
        "expiresAtEpochMillis",
        "directoryRevision",
    )

    fun validId(value: String): Boolean = value.matches(Regex("[A-Za-z0-9._:-]{8,128}"))
    fun validLinkId(value: String): Boolean = value.matches(Regex("dlnk_[a-f0-9]{64}"))
    /**
     * The pattern allows up to 19 digits without leading zeros, and toLongOrNull still rejects
     * 19-digit values above Long.MAX_VALUE, such as 9999999999999999999.
     */
    fun validRevision(value: String): Boolean =
        value.matches(Regex("0|[1-9][0-9]{0,18}")) && value.toLongOrNull() != null
    /**
     * now must be positive and low enough that adding the window cannot overflow; expiry must be
     * strictly after now and at most five minutes later, e.g. now 1,000,000 accepts expiry
     * 1,300,000 but rejects 1,300,001.
     */
    fun requireLive(scope: DeviceLinkScope, now: Long) {
        require(now in 1..Long.MAX_VALUE - CLOCK_WINDOW)
        require(
            scope.expiresAtEpochMillis > now &&
                scope.expiresAtEpochMillis - now <= CLOCK_WINDOW,
        )
    }

    /**
     * Set equality, so a missing or an extra key both fail, while key order does not matter.
     */
    fun keys(json: JSONObject, expected: Set<String>) {
        val actual = json.keys().asSequence().toSet()
        require(actual == expected)
    }
    fun string(json: JSONObject, name: String): String {
        // get throws for an absent key; the type check then rejects numbers, booleans and JSON
        // null.
        val value = json.get(name)
        require(value is String)
        return value
    }

    // Only integral JSON numbers are accepted.
    private fun long(json: JSONObject, name: String): Long {
        val value = json.get(name)
        // Doubles and numeric strings fail here, so the cast below cannot fail.
        require(value is Int || value is Long)
        return (value as Number).toLong()
    }

    private fun boolean(json: JSONObject, name: String): Boolean {
        val value = json.get(name)
        require(value is Boolean)
        return value
    }

    /**
     * requireExactKeys is false only when the caller, like status, checks a larger key set itself.
     */
    fun scope(
        json: JSONObject,
        now: Long,
        future: Boolean = true,
        requireExactKeys: Boolean = true,
    ): DeviceLinkScope {
        if (requireExactKeys) keys(json, scopeKeys)
        val sourceLong = long(json, "sourceDeviceId")
        val targetLong = long(json, "targetDeviceId")
        // Device ids must fit a positive Int before toInt, so conversion never truncates.
        require(sourceLong in 1..Int.MAX_VALUE && targetLong in 1..Int.MAX_VALUE)
        val scope = DeviceLinkScope(
            linkId = string(json, "linkId"),
            accountId = string(json, "accountId"),
            sourceDeviceId = sourceLong.toInt(),
            targetDeviceId = targetLong.toInt(),
            expiresAtEpochMillis = long(json, "expiresAtEpochMillis"),
            directoryRevision = string(json, "directoryRevision"),
            protocolVersion = string(json, "protocolVersion"),
        )
        // With future false, an already passed expiry is accepted and only expiries more than five
        // minutes ahead fail, e.g. now 1,000,000 accepts 900,000 and rejects 1,300,001.
        if (future) requireLive(scope, now)
        else require(
            scope.expiresAtEpochMillis <= now ||
                scope.expiresAtEpochMillis - now <= CLOCK_WINDOW,
        )
        return scope
    }

    fun status(json: JSONObject, now: Long, future: Boolean = true): DeviceLinkStatus {
        // state is read first because it decides which keys the object must have; an unknown name
        // makes valueOf throw.
        val state = DeviceLinkState.valueOf(string(json, "state"))
        val proved = state in setOf(
            DeviceLinkState.PROVED,
            DeviceLinkState.APPROVED,
            DeviceLinkState.COMMITTED,
        )
        // Proved states must carry both the fingerprint and trust; every other state must carry
        // neither.
        keys(json, scopeKeys + "state" + if (proved) setOf("targetPublicKeySha256", "trust") else emptySet())
        val scope = scope(json, now, future, requireExactKeys = false)
        val fingerprint = if (proved) string(json, "targetPublicKeySha256") else null
        val trust = if (proved) trust(json.getJSONObject("trust")) else null
        return DeviceLinkStatus(scope, state, fingerprint, trust)
    }

    /**
     * Any parsed trust object has been checked to be hardware-backed, with verified boot and a
     * verified app identity.
     */
    private fun trust(json: JSONObject): DeviceEnrollmentTrust {
        keys(json, setOf("securityLevel", "verifiedBoot", "appIdentityVerified", "source"))
        val trust = DeviceEnrollmentTrust(
            securityLevel = ServerAttestedSecurityLevel.valueOf(string(json, "securityLevel")),
            verifiedBoot = boolean(json, "verifiedBoot"),
            appIdentityVerified = boolean(json, "appIdentityVerified"),
            source = DeviceTrustSource.valueOf(string(json, "source")),
        )
        require(
            trust.securityLevel != ServerAttestedSecurityLevel.SOFTWARE &&
                trust.verifiedBoot && trust.appIdentityVerified,
        )
        return trust
    }

    /**
     * Checks run in order: echoed identity, enrollment, timing, session expiry, then token form,
     * and only then is a session configuration created.
     */
    fun completion(
        json: JSONObject,
        endpoint: BackendEndpoint,
        expected: DeviceLinkScope,
        now: Long,
    ): DeviceLinkCompletion {
        keys(
            json,
            setOf(
                "protocolVersion",
                "linkId",
                "accountId",
                "sourceDeviceId",
                "targetDeviceId",
                "bearerToken",
                "expiresAtEpochMillis",
                "enrollment",
            ),
        )
        require(
            string(json, "protocolVersion") == "RAVEN_DEVICE_LINK_V1" &&
                string(json, "linkId") == expected.linkId,
        )
        require(
            string(json, "accountId") == expected.accountId &&
                long(json, "sourceDeviceId") == expected.sourceDeviceId.toLong() &&
                long(json, "targetDeviceId") == expected.targetDeviceId.toLong(),
        )
        val enrollment = json.getJSONObject("enrollment")
        keys(enrollment, setOf("deviceId", "status", "trust", "enrolledAtEpochMillis"))
        // The id is compared as the decimal text of the target device, e.g. target 42 must appear
        // as "42".
        require(
            string(enrollment, "deviceId") == expected.targetDeviceId.toString() &&
                string(enrollment, "status") == "ACTIVE",
        )
        val enrolledAt = long(enrollment, "enrolledAtEpochMillis")
        // enrolledAt must lie in the last two minutes before scope expiry, e.g. expiry 1,000,000
        // allows 880,000 up to 999,999; the first term keeps that lower bound positive.
        require(
            expected.expiresAtEpochMillis > GRANT_LIFETIME &&
                enrolledAt >= expected.expiresAtEpochMillis - GRANT_LIFETIME &&
                enrolledAt < expected.expiresAtEpochMillis,
        )
        // Enrollment may be at most five minutes ahead of the local clock, and the upper bound
        // keeps enrolledAt + SESSION_LIFETIME below from overflowing.
        require(
            now > 0 &&
                enrolledAt <= now + CLOCK_WINDOW && enrolledAt <= Long.MAX_VALUE - SESSION_LIFETIME,
        )
        val expiresAt = long(json, "expiresAtEpochMillis")
        // e.g. enrolledAt 1,000,000 requires expiresAt 7,777,000,000, which must also be later
        // than now.
        require(expiresAt == enrolledAt + SESSION_LIFETIME && expiresAt > now)
        val evidence = DeviceEnrollmentCompleteResponse(
            deviceId = DeviceId(expected.targetDeviceId.toString()),
            status = DeviceEnrollmentStatus.ACTIVE,
            trust = trust(enrollment.getJSONObject("trust")),
            enrolledAtEpochMillis = enrolledAt,
        )
        val token = string(json, "bearerToken")
        require(token.matches(Regex("rvs1_[A-Za-z0-9_-]{43}")))
        // The token must carry exactly 32 bytes in canonical unpadded base64url form.
        val decoded = Base64.getUrlDecoder().decode(token.removePrefix("rvs1_"))
        // 43 characters carry 258 bits, so the last two bits must be zero; re-encoding and
        // comparing rejects any string whose spare bits are set.
        try {
            require(
                decoded.size == 32 &&
                    Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) ==
                    token.removePrefix("rvs1_"),
            )
        } finally {
            // The decoded secret is cleared whether the check passes or throws.
            decoded.fill(0)
        }
        // These bytes are cleared after create returns or throws, so anything that keeps the token
        // must copy it during create.
        val tokenBytes = token.encodeToByteArray(throwOnInvalidSequence = true)
        try {
            val session = BackendSessionConfiguration.create(
                endpoint.baseUrl,
                expected.accountId,
                expected.targetDeviceId,
                tokenBytes,
            )
            // Every field but expiry comes from the expected scope; expiry is the verified session
            // expiry.
            return DeviceLinkCompletion(
                linkId = expected.linkId,
                accountId = expected.accountId,
                sourceDeviceId = expected.sourceDeviceId,
                targetDeviceId = expected.targetDeviceId,
                expiresAtEpochMillis = expiresAt,
                enrollment = evidence,
                session = session,
            )
        } finally {
            tokenBytes.fill(0)
        }
    }

    /**
     * Standard padded base64; the length check fixes the text size first, e.g. 32 bytes need ((32
     * + 2) / 3) * 4 = 44 characters, and re-encoding rejects non-zero padding bits.
     */
    fun canonicalBase64(value: String, size: Int): ByteArray {
        require(value.length == ((size + 2) / 3) * 4)
        val decoded = Base64.getDecoder().decode(value)
        require(
            decoded.size == size &&
                Base64.getEncoder().encodeToString(decoded) == value,
        )
        return decoded
    }

    /**
     * Lowercase hex of the SHA-256 digest, 64 characters; masking with 0xff makes byte -1 print as
     * "ff" instead of a negative number.
     */
    fun keyFingerprint(bytes: ByteArray): String {
        return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }
    }

    /**
     * Returns the request with new copies of the key, signature and each certificate array, so
     * later changes to the caller's arrays do not reach the snapshot.
     */
    fun snapshotProof(
        value: DeviceEnrollmentCompleteRequest,
        scope: DeviceLinkScope,
    ): DeviceEnrollmentCompleteRequest {
        require(
            value.protocolVersion == "RAVEN_DEVICE_ENROLLMENT_V1" &&
                value.challengeId == scope.linkId && validId(value.idempotencyKey),
        )
        // Size bounds in bytes; the chain must hold one to eight certificates, each 128 to 16,384
        // bytes.
        require(
            value.publicKeySpki.size in 64..1024 &&
                value.challengeSignature.size in 48..256 &&
                value.attestationCertificateChainDer.size in 1..8 &&
                value.attestationCertificateChainDer.all { it.size in 128..16_384 },
        )
        return value.copy(
            publicKeySpki = value.publicKeySpki.copyOf(),
            challengeSignature = value.challengeSignature.copyOf(),
            attestationCertificateChainDer =
            value.attestationCertificateChainDer.map { it.copyOf() },
        )
    }

    /**
     * The limit counts UTF-8 bytes, and an unpaired surrogate in the JSON text makes encoding
     * throw.
     */
    fun body(limit: Int, block: () -> JSONObject): ByteArray {
        val bytes = block().toString().encodeToByteArray(throwOnInvalidSequence = true)
        require(bytes.size <= limit)
        return bytes
    }

    fun proofBody(secret: DeviceLinkSecret, p: DeviceEnrollmentCompleteRequest): ByteArray =
        body(192 * 1024) {
            val metadata = p.metadata
            // Length counts UTF-16 chars; the encode result is discarded and only serves to throw
            // on an unpaired surrogate.
            fun text(value: String, limit: Int) {
                require(value.isNotBlank() && value.length <= limit && value.none { Character.isISOControl(it) })
                value.encodeToByteArray(throwOnInvalidSequence = true)
            }
            text(metadata.appVersionName, 64)
            text(metadata.manufacturer, 128)
            text(metadata.model, 128)
            require(metadata.appVersionCode > 0 && metadata.osApiLevel in 28..10_000)
            // Certificates keep their order, each as standard padded base64.
            val chain = JSONArray().apply {
                p.attestationCertificateChainDer.forEach {
                    put(Base64.getEncoder().encodeToString(it))
                }
            }
            JSONObject()
                .put("grantSecretBase64", secret.canonicalBase64())
                .put(
                    "proof",
                    JSONObject()
                        .put("protocolVersion", p.protocolVersion)
                        .put("idempotencyKey", p.idempotencyKey)
                        .put("challengeId", p.challengeId)
                        .put("publicKeySpkiBase64", Base64.getEncoder().encodeToString(p.publicKeySpki))
                        .put(
                            "challengeSignatureBase64",
                            Base64.getEncoder().encodeToString(p.challengeSignature),
                        )
                        .put("attestationCertificateChainDerBase64", chain)
                        .put("clientReportedSecurityLevel", p.clientReportedSecurityLevel.name)
                        .put(
                            "metadata",
                            JSONObject()
                                .put("appVersionName", metadata.appVersionName)
                                .put("appVersionCode", metadata.appVersionCode)
                                .put("osApiLevel", metadata.osApiLevel)
                                .put("manufacturer", metadata.manufacturer)
                                .put("model", metadata.model),
                        ),
                )
        }

    /**
     * Header names match case-insensitively, and values from differently cased keys are merged
     * into one list.
     */
    private fun headerValues(response: BackendHttpResponse, name: String): List<String> =
        response.headers.filterKeys { it.equals(name, ignoreCase = true) }.values.flatten()

    private fun headers(response: BackendHttpResponse) {
        // The header must appear exactly once with value "1".
        require(headerValues(response, "Raven-Device-Link") == listOf("1"))
        val contentType = headerValues(response, "Content-Type")
        // Only the media type before any ';' is compared, so "Application/JSON; charset=utf-8"
        // passes.
        require(
            contentType.size == 1 &&
                contentType.single().substringBefore(';').trim().equals("application/json", true),
        )
        val cache = headerValues(response, "Cache-Control")
        // One Cache-Control value whose comma-separated directives include no-store, e.g.
        // "private, no-store".
        require(
            cache.size == 1 &&
                cache.single().split(',').any { it.trim().equals("no-store", true) },
        )
    }

    /**
     * The status must match exactly and the body is limited to 8,192 bytes; any exception from
     * these checks or from the parse callback becomes one generic failure code.
     */
    fun <T> parse(response: BackendHttpResponse, expectedStatus: Int, parse: (JSONObject) -> T): NetworkResult<T> =
        try {
            require(response.statusCode == expectedStatus)
            headers(response)
            NetworkResult.Success(
                parse(
                    JSONObject(
                        StrictAccountDeviceJson.decodeAndValidate(response.body, 8 * 1024),
                    ),
                ),
            )
        } catch (cancelled: CancellationException) {
            // CancellationException is an Exception, so it must be caught and rethrown first or
            // the catch below would swallow it.
            throw cancelled
        } catch (_: Exception) {
            NetworkResult.Failure("MALFORMED_DEVICE_LINK_RESPONSE")
        }

    /**
     * Unlike parse, the status is not checked here; it selects which error codes are allowed, and
     * the body is limited to 256 bytes.
     */
    fun error(response: BackendHttpResponse): NetworkResult.Failure = try {
        headers(response)
        val json = JSONObject(StrictAccountDeviceJson.decodeAndValidate(response.body, 256))
        keys(json, setOf("error"))
        val code = string(json, "error")
        val allowed = mapOf(
            400 to setOf("INVALID_DEVICE_LINK"),
            401 to setOf("DEVICE_LINK_AUTH_REQUIRED"),
            403 to setOf("DEVICE_LINK_ATTESTATION_REJECTED"),
            409 to setOf("DEVICE_LINK_CONFLICT", "DEVICE_LINK_APPROVAL_REQUIRED"),
            410 to setOf("DEVICE_LINK_EXPIRED"),
            429 to setOf("DEVICE_LINK_LIMIT"),
            503 to setOf("DEVICE_LINK_UNAVAILABLE"),
        )
        // A code must match its status, e.g. 409 with DEVICE_LINK_EXPIRED fails, and an unlisted
        // status such as 500 has an empty set, so it always falls back.
        require(code in allowed[response.statusCode].orEmpty())
        NetworkResult.Failure(code)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        // Any failed check ends here: a 3xx status maps to the redirect code, e.g. 302 with any
        // body, and every other status maps to DEVICE_LINK_UNAVAILABLE.
        NetworkResult.Failure(
            if (response.statusCode in 300..399) {
                "BACKEND_REDIRECT_REJECTED"
            } else {
                "DEVICE_LINK_UNAVAILABLE"
            },
        )
    }
}
