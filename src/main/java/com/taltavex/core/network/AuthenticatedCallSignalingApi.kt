/*
 * Submits, fetches, pages and acknowledges opaque encrypted call signals between devices of
 * different accounts through the authenticated transport. Each public call validates its inputs,
 * reads the injected clock once through validNow, and issues one request. On success it parses the
 * body strictly: exact key sets, positive numbers, length caps, canonical base64, and a recipient
 * equal to the local address. Parse failures become distinct MALFORMED_* failures, while transport
 * failures pass through unchanged. acknowledgeOpaqueSignal takes a serverEnvelopeId of the kind
 * returned in pending signals.
 */
package com.taltavex.core.network

import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.nio.charset.StandardCharsets
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sent on every submit and required on every pending item.
 */
private const val CALL_TRANSPORT_PROTOCOL_VERSION = "RAVEN_CALL_TRANSPORT_V1"

/** Authenticated, encrypted-only call-signal transport for short call lifetimes. */
class AuthenticatedCallSignalingApi(
    private val transport: AuthenticatedBackendTransport,
    private val localAddress: MessagingDeviceAddress,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
) {
    /**
     * Bad arguments throw IllegalArgumentException before any request is made. The expiry must be
     * in the future and at most 120,000 ms ahead. For example, with now at 1,000,000, an expiry of
     * 1,120,000 passes and 1,120,001 throws.
     */
    suspend fun submitOpaqueSignal(
        recipient: MessagingDeviceAddress,
        ciphertext: ByteArray,
        expiresAtEpochMillis: Long,
        idempotencyKey: String,
    ): NetworkResult<OpaqueCallSignalReceipt> {
        require(recipient.accountId != localAddress.accountId) { "Same-account calls are not supported" }
        require(ciphertext.size in 1..MAX_CIPHERTEXT_BYTES) { "Invalid opaque call signal ciphertext" }
        requireIdempotencyKey(idempotencyKey)
        val now = validNow()
        val remainingTtl = expiresAtEpochMillis - now
        require(expiresAtEpochMillis > now) { "Call signal must expire in the future" }
        require(remainingTtl <= MAX_OUTER_TTL_MILLIS) { "Call signal outer TTL exceeds maximum" }
        // The sender address always comes from localAddress, and the ciphertext is encoded as
        // padded standard base64.
        val body = JSONObject()
            .put("protocolVersion", CALL_TRANSPORT_PROTOCOL_VERSION)
            .put("senderAccountId", localAddress.accountId.value)
            .put("senderDeviceId", localAddress.deviceId)
            .put("recipientAccountId", recipient.accountId.value)
            .put("recipientDeviceId", recipient.deviceId)
            .put(
                "ciphertextBase64",
                Base64.getEncoder().encodeToString(ciphertext),
            )
            .put("expiresAtEpochMillis", expiresAtEpochMillis)
            .toString()
            .encodeToByteArray()
        return when (
            val response = transport.execute(
                method = BackendHttpMethod.POST,
                path = "/v1/calls/signals",
                body = body,
                idempotencyKey = idempotencyKey,
            )
        ) {
            is NetworkResult.Failure -> response
            is NetworkResult.Success -> {
                // Only the recipient device id is compared against the receipt, because the
                // receipt has no account field.
                parseSubmitReceipt(response.value.body, recipient.deviceId)
            }
        }
    }

    /**
     * Unpaged fetch. The body must be a bare JSON array of at most limit items, decoded as plain
     * UTF-8 without StrictAccountDeviceJson.
     */
    suspend fun fetchPendingOpaqueSignals(
        limit: Int = 100,
    ): NetworkResult<List<IncomingOpaqueCallSignal>> {
        require(limit in 1..MAX_PENDING_LIMIT) { "Pending call signal limit must be 1-500" }
        // The clock is read before the request, so expiry is judged against the time the fetch
        // started.
        val now = validNow()
        return when (
            val response = transport.execute(
                method = BackendHttpMethod.GET,
                path = "/v1/calls/signals/pending?limit=$limit",
            )
        ) {
            is NetworkResult.Failure -> response
            is NetworkResult.Success -> parsePending(response.value.body, limit, now)
        }
    }

    suspend fun fetchPendingOpaqueSignalPage(
        cursor: String? = null,
        limit: Int = 16,
    ): NetworkResult<OpaqueCallSignalPage> {
        // Paged fetches allow 1 to 100 items per page.
        require(limit in 1..100)
        // The cursor is checked before it goes into the query unescaped.
        cursor?.let(::requirePageCursor)
        val now = validNow()
        // For example, limit 16 and cursor "Q1w2" give
        // "/v1/calls/signals/pending?limit=16&cursor=Q1w2".
        val suffix = cursor?.let { "&cursor=$it" }.orEmpty()
        val path = "/v1/calls/signals/pending?limit=$limit$suffix"
        return when (
            val response = transport.execute(
                method = BackendHttpMethod.GET,
                path = path,
                callPendingPaging = true,
            )
        ) {
            is NetworkResult.Failure -> response
            is NetworkResult.Success -> runCatching {
                // Any exception in this block becomes MALFORMED_PENDING_CALL_SIGNAL_PAGE.
                val markerHeaders = response.value.headers.filterKeys {
                    it.equals(
                        "Raven-Call-Paging",
                        ignoreCase = true,
                    )
                }
                val paging = markerHeaders.values.flatten()
                // Without an echoed paging header, the body is read as a bare array capped at
                // 4,194,304. The page then has no cursor and its third field is false.
                if (markerHeaders.isEmpty()) {
                    val decoded = StrictAccountDeviceJson.decodeAndValidate(
                        response.value.body,
                        4_194_304,
                        allowRootArray = true,
                    )
                    val signals = decodePending(JSONArray(decoded), limit, now)
                    OpaqueCallSignalPage(signals, null, false)
                } else {
                    // With the header echoed, exactly one key with the single value "1" is
                    // required. The body must then be an object with exactly signals and
                    // nextCursor, capped at 3,145,728.
                    require(
                        markerHeaders.size == 1 &&
                            paging == listOf("1"),
                    ) { "Invalid call paging capability" }
                    val decoded = StrictAccountDeviceJson.decodeAndValidate(
                        response.value.body,
                        3_145_728,
                    )
                    val page = JSONObject(decoded)
                    require(
                        page.keys().asSequence().toSet() ==
                            setOf("signals", "nextCursor"),
                    )
                    // A null nextCursor ends paging. A string must pass the same cursor rules, and
                    // any other type fails.
                    val next = when (val value = page.get("nextCursor")) {
                        JSONObject.NULL -> null
                        is String -> value.also(::requirePageCursor)
                        else -> error("Invalid cursor")
                    }
                    val signals = decodePending(
                        page.getJSONArray("signals"),
                        limit,
                        now,
                    )
                    // These two checks stop a caller that loops on nextCursor from sticking on an
                    // empty page or on the cursor it just sent.
                    require(next == null || signals.isNotEmpty()) {
                        "Nonadvancing empty page"
                    }
                    require(next == null || next != cursor) { "Repeated page cursor" }
                    OpaqueCallSignalPage(signals, next, true)
                }
            }.fold(
                onSuccess = { NetworkResult.Success(it) },
                onFailure = {
                    NetworkResult.Failure("MALFORMED_PENDING_CALL_SIGNAL_PAGE")
                },
            )
        }
    }

    /**
     * The cursor must be 1 to 1,024 URL-safe base64 chars and must round-trip through decoding and
     * unpadded re-encoding. Non-canonical trailing bits and impossible lengths, such as a single
     * char, throw.
     */
    private fun requirePageCursor(value: String) {
        require(value.length in 1..1024 && value.all {
            it in 'A'..'Z' ||
                it in 'a'..'z' ||
                it in '0'..'9' ||
                it == '_' ||
                it == '-'
        })
        require(Base64.getUrlEncoder().withoutPadding().encodeToString(Base64.getUrlDecoder().decode(value)) == value)
    }

    suspend fun acknowledgeOpaqueSignal(
        serverEnvelopeId: String,
    ): NetworkResult<OpaqueCallSignalAckReceipt> {
        // The id must be non-blank, at most 256 chars, and free of CR or LF. It is then
        // percent-encoded as a single path segment.
        requireOpaqueId(serverEnvelopeId, "Call signal server envelope id")
        return when (
            val response = transport.execute(
                method = BackendHttpMethod.POST,
                path = "/v1/calls/signals/${encodePathSegment(serverEnvelopeId)}/ack",
                body = "{}".encodeToByteArray(),
            )
        ) {
            is NetworkResult.Failure -> response
            is NetworkResult.Success -> {
                parseAckReceipt(response.value.body, serverEnvelopeId)
            }
        }
    }

    private fun parseSubmitReceipt(
        body: ByteArray,
        expectedRecipientDeviceId: Int,
    ): NetworkResult<OpaqueCallSignalReceipt> = runCatching {
        val json = JSONObject(body.toString(Charsets.UTF_8))
        val keys = json.keys().asSequence().toSet()
        // The key set must be exactly the three required keys, or those three plus requestId. Any
        // extra or missing key fails.
        require(keys == SUBMIT_REQUIRED_KEYS || keys == SUBMIT_REQUIRED_KEYS + "requestId") {
            "Invalid call signal submit receipt fields"
        }
        val recipientDeviceId = json.requirePositiveInt("recipientDeviceId")
        require(recipientDeviceId == expectedRecipientDeviceId) {
            "Call signal receipt recipient mismatch"
        }
        OpaqueCallSignalReceipt(
            serverEnvelopeId = json.requireString("serverEnvelopeId", MAX_ID_LENGTH),
            recipientDeviceId = recipientDeviceId,
            acceptedAtEpochMillis = json.requirePositiveLong("acceptedAtEpochMillis"),
            requestId = json.optionalString("requestId", MAX_ID_LENGTH),
        )
    }.fold(
        onSuccess = { NetworkResult.Success(it) },
        onFailure = { NetworkResult.Failure("MALFORMED_CALL_SIGNAL_SUBMIT_RESPONSE") },
    )

    private fun parsePending(
        body: ByteArray,
        limit: Int,
        nowEpochMillis: Long,
    ): NetworkResult<List<IncomingOpaqueCallSignal>> = runCatching {
        // Any exception from the JSON parser or decodePending becomes
        // MALFORMED_PENDING_CALL_SIGNAL_RESPONSE.
        decodePending(JSONArray(body.toString(Charsets.UTF_8)), limit, nowEpochMillis)
    }.fold(
        onSuccess = { NetworkResult.Success(it) },
        onFailure = { NetworkResult.Failure("MALFORMED_PENDING_CALL_SIGNAL_RESPONSE") },
    )

    private fun decodePending(
        array: JSONArray,
        limit: Int,
        nowEpochMillis: Long,
    ): List<IncomingOpaqueCallSignal> {
        // The count is checked against the requested limit before any item is decoded.
        require(array.length() <= limit) { "Backend returned too many call signals" }
        return (0 until array.length()).map { index ->
            val item = array.get(index)
            require(item is JSONObject) { "Pending call signal item must be an object" }
            require(item.keys().asSequence().toSet() == PENDING_KEYS) {
                "Invalid pending call signal fields"
            }
            val protocolVersion = item.requireString("protocolVersion", MAX_PROTOCOL_LENGTH)
            require(protocolVersion == CALL_TRANSPORT_PROTOCOL_VERSION) {
                "Unsupported call transport version"
            }
            val sender = MessagingDeviceAddress(
                accountId = MessagingAccountId(
                    item.requireString("senderAccountId", MAX_ACCOUNT_LENGTH),
                ),
                deviceId = item.requirePositiveInt("senderDeviceId"),
            )
            val recipient = MessagingDeviceAddress(
                accountId = MessagingAccountId(
                    item.requireString("recipientAccountId", MAX_ACCOUNT_LENGTH),
                ),
                deviceId = item.requirePositiveInt("recipientDeviceId"),
            )
            // Every item must be addressed to this exact account and device, and it must come from
            // a different account.
            require(recipient == localAddress) { "Pending call signal recipient mismatch" }
            require(sender.accountId != recipient.accountId) { "Same-account call signal rejected" }
            val acceptedAt = item.requirePositiveLong("acceptedAtEpochMillis")
            val expiresAt = item.requirePositiveLong("expiresAtEpochMillis")
            // The outer TTL is measured from acceptance. For example, accepted at 5,000, an expiry
            // of 125,000 passes and 125,001 fails.
            require(expiresAt > acceptedAt) { "Call signal expiry precedes acceptance" }
            require(expiresAt - acceptedAt <= MAX_OUTER_TTL_MILLIS) {
                "Call signal TTL exceeds maximum"
            }
            // Signals already expired at the pre-request clock reading reject the whole batch, not
            // just that item.
            require(expiresAt > nowEpochMillis) { "Expired call signal returned by backend" }
            IncomingOpaqueCallSignal(
                serverEnvelopeId = item.requireString("serverEnvelopeId", MAX_ID_LENGTH),
                protocolVersion = protocolVersion,
                sender = sender,
                recipient = recipient,
                ciphertext = decodeCanonicalBase64(
                    item.requireString("ciphertextBase64", MAX_CIPHERTEXT_BASE64_LENGTH),
                ),
                expiresAtEpochMillis = expiresAt,
                acceptedAtEpochMillis = acceptedAt,
            )
        }
    }

    private fun parseAckReceipt(
        body: ByteArray,
        expectedServerEnvelopeId: String,
    ): NetworkResult<OpaqueCallSignalAckReceipt> = runCatching {
        val json = JSONObject(body.toString(Charsets.UTF_8))
        val keys = json.keys().asSequence().toSet()
        require(keys == ACK_REQUIRED_KEYS || keys == ACK_REQUIRED_KEYS + "requestId") {
            "Invalid call signal ACK response fields"
        }
        val serverEnvelopeId = json.requireString("serverEnvelopeId", MAX_ID_LENGTH)
        require(serverEnvelopeId == expectedServerEnvelopeId) {
            "Call signal ACK envelope mismatch"
        }
        OpaqueCallSignalAckReceipt(
            serverEnvelopeId = serverEnvelopeId,
            acknowledgedAtEpochMillis = json.requirePositiveLong("acknowledgedAtEpochMillis"),
            requestId = json.optionalString("requestId", MAX_ID_LENGTH),
        )
    }.fold(
        onSuccess = { NetworkResult.Success(it) },
        onFailure = { NetworkResult.Failure("MALFORMED_CALL_SIGNAL_ACK_RESPONSE") },
    )

    /**
     * Uses padded standard base64 and accepts it only if re-encoding the bytes reproduces the
     * input exactly. Decoded size must be 1 to 131,072 bytes.
     */
    private fun decodeCanonicalBase64(value: String): ByteArray {
        val bytes = try {
            Base64.getDecoder().decode(value)
        } catch (error: IllegalArgumentException) {
            throw IllegalArgumentException("Invalid call signal ciphertext base64", error)
        }
        require(bytes.size in 1..MAX_CIPHERTEXT_BYTES) { "Invalid call signal ciphertext size" }
        require(Base64.getEncoder().encodeToString(bytes) == value) {
            "Non-canonical call signal base64"
        }
        return bytes
    }

    /**
     * The key becomes the Idempotency-Key header, so CR and LF are refused. It must be non-blank
     * and at most 512 chars.
     */
    private fun requireIdempotencyKey(value: String) {
        require(value.isNotBlank()) { "Call signal idempotency key is required" }
        require(value.length <= MAX_IDEMPOTENCY_KEY_LENGTH) {
            "Call signal idempotency key is too long"
        }
        require(value.none { it == '\r' || it == '\n' }) {
            "Invalid call signal idempotency key"
        }
    }

    private fun requireOpaqueId(value: String, label: String) {
        require(value.isNotBlank()) { "$label is required" }
        require(value.length <= MAX_ID_LENGTH) { "$label is too long" }
        require(value.none { it == '\r' || it == '\n' }) { "$label contains invalid characters" }
    }

    /**
     * org.json's get throws when the key is missing. Non-string, blank or over-length values also
     * fail.
     */
    private fun JSONObject.requireString(name: String, maxLength: Int): String {
        val value = get(name)
        require(value is String && value.isNotBlank()) { "Invalid string field: $name" }
        require(value.length <= maxLength) { "Response field is too long: $name" }
        return value
    }

    /**
     * A present requestId must still be a valid string, so a JSON null value throws.
     */
    private fun JSONObject.optionalString(name: String, maxLength: Int): String? =
        if (has(name)) requireString(name, maxLength) else null

    /**
     * Parsed Longs are accepted only within 1 to Int.MAX_VALUE, so 3,000,000,000 throws. Decimal
     * and string values are rejected.
     */
    private fun JSONObject.requirePositiveInt(name: String): Int {
        val parsed = when (val value = get(name)) {
            is Int -> value
            is Long -> value.takeIf { it in 1L..Int.MAX_VALUE.toLong() }?.toInt()
                ?: throw IllegalArgumentException("Integer field out of range: $name")
            else -> throw IllegalArgumentException("Invalid integer field: $name")
        }
        // Catches zero or negative Int values.
        require(parsed > 0) { "Integer field must be positive: $name" }
        return parsed
    }

    /**
     * Accepts Int or Long and rejects decimals, strings and values of 0 or below.
     */
    private fun JSONObject.requirePositiveLong(name: String): Long {
        val parsed = when (val value = get(name)) {
            is Int -> value.toLong()
            is Long -> value
            else -> throw IllegalArgumentException("Invalid long field: $name")
        }
        require(parsed > 0L) { "Long field must be positive: $name" }
        return parsed
    }

    /**
     * Keeps RFC 3986 unreserved chars and percent-encodes every other UTF-8 byte in uppercase hex.
     * For example, "a/b" becomes "a%2Fb" and "é" becomes "%C3%A9".
     */
    private fun encodePathSegment(value: String): String = buildString(value.length) {
        value.toByteArray(StandardCharsets.UTF_8).forEach { byte ->
            val unsigned = byte.toInt() and 0xff
            // Bytes of 0x80 and above map to chars outside every allowed range, so they are always
            // escaped.
            val ch = unsigned.toChar()
            if (ch in 'a'..'z' || ch in 'A'..'Z' || ch in '0'..'9' ||
                ch == '-' || ch == '.' || ch == '_' || ch == '~'
            ) {
                append(ch)
            } else {
                append('%')
                append(HEX[unsigned ushr 4])
                append(HEX[unsigned and 0x0f])
            }
        }
    }

    /**
     * A clock reading of zero or below throws before any request is sent.
     */
    private fun validNow(): Long = nowEpochMillis().also { now ->
        require(now > 0L) { "Call signaling clock must be positive" }
    }

    private companion object {
        const val HEX = "0123456789ABCDEF"
        /**
         * Upper limit for the unpaged fetch only.
         */
        const val MAX_PENDING_LIMIT = 500
        const val MAX_CIPHERTEXT_BYTES = 128 * 1024
        /**
         * (131,072 + 2) / 3 = 43,691 groups, times 4 gives 174,764 padded base64 chars.
         */
        const val MAX_CIPHERTEXT_BASE64_LENGTH = ((MAX_CIPHERTEXT_BYTES + 2) / 3) * 4
        const val MAX_ID_LENGTH = 256
        const val MAX_ACCOUNT_LENGTH = 128
        const val MAX_PROTOCOL_LENGTH = 128
        const val MAX_IDEMPOTENCY_KEY_LENGTH = 512
        /**
         * 120 seconds, applied both to the submit TTL and to each pending signal's
         * accepted-to-expiry span.
         */
        const val MAX_OUTER_TTL_MILLIS = 120_000L
        val SUBMIT_REQUIRED_KEYS = setOf(
            "serverEnvelopeId",
            "recipientDeviceId",
            "acceptedAtEpochMillis",
        )
        val PENDING_KEYS = setOf(
            "serverEnvelopeId",
            "protocolVersion",
            "senderAccountId",
            "senderDeviceId",
            "recipientAccountId",
            "recipientDeviceId",
            "ciphertextBase64",
            "expiresAtEpochMillis",
            "acceptedAtEpochMillis",
        )
        val ACK_REQUIRED_KEYS = setOf(
            "serverEnvelopeId",
            "acknowledgedAtEpochMillis",
        )
    }
}
