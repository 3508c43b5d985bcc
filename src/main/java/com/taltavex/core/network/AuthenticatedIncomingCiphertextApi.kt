/*
 * Talks to the messaging backend for one local device: it lists pending ciphertext envelopes,
 * either as one flat batch or page by page with a cursor, and acknowledges each processed
 * envelope. Every request goes through the injected transport. Every response body is parsed under
 * strict rules: exact key sets, bounded string lengths, positive device ids, and a recipient that
 * must match localRecipient. Any exception raised while parsing a response is caught and turned
 * into a NetworkResult.Failure with one fixed code, while transport failures pass through
 * unchanged. Checks on the limit, cursor and id arguments run before the request and throw to the
 * caller instead.
 */
package com.taltavex.core.network

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state. localRecipient is compared against every decoded envelope, so one
 * envelope addressed elsewhere fails the whole batch.
 */
class AuthenticatedIncomingCiphertextApi(
    private val transport: AuthenticatedBackendTransport,
    private val localRecipient: MessagingDeviceAddress
) : IncomingCiphertextApi {
    override suspend fun fetchPendingCiphertexts(
        limit: Int
    ): NetworkResult<List<IncomingCiphertextEnvelope>> {
        // A limit outside 1..500 throws IllegalArgumentException to the caller rather than
        // returning a Failure. The same limit later caps how many envelopes the response may hold.
        require(limit in 1..500) { "Pending ciphertext limit must be 1-500" }
        return when (
            val result = transport.execute(
                method = BackendHttpMethod.GET,
                path = "/v1/messages/pending?limit=$limit"
            )
        ) {
            is NetworkResult.Success -> parsePendingResponse(result.value.body, limit)
            is NetworkResult.Failure -> result
        }
    }

    override suspend fun fetchPendingCiphertextPage(
        cursor: String?,
        limit: Int
    ): NetworkResult<IncomingCiphertextPage> {
        // A page holds at most 100 rows, counting delivered and unavailable envelopes together;
        // see the check on unavailable rows below.
        require(limit in 1..100) { "Pending ciphertext page limit must be 1-100" }
        // The cursor is checked before any request is sent and outside runCatching, so whatever
        // this check throws reaches the caller instead of becoming a Failure.
        cursor?.requirePageCursor()
        // With no cursor the query is only the limit, e.g. "?limit=50"; with cursor "abc" it
        // becomes "?limit=50&cursor=abc".
        val cursorQuery = cursor?.let { "&cursor=$it" }.orEmpty()
        val result = transport.execute(
            method = BackendHttpMethod.GET,
            path = "/v1/messages/pending?limit=$limit$cursorQuery",
            messagePendingPaging = true
        )
        // A transport failure returns at once and skips parsing.
        val response = when (result) {
            is NetworkResult.Success -> result.value
            is NetworkResult.Failure -> return result
        }
        val parsed = runCatching {
            // Without the paging marker header the backend answers with a bare array of envelopes.
            val markerHeaders = response.headers
                .filterKeys { it.equals("Raven-Message-Paging", ignoreCase = true) }
            val markerValues = markerHeaders.values.flatten()
            // No marker at all means a bare array: it is decoded with the same limit and reported
            // with pagingSupported false and no next cursor.
            if (markerHeaders.isEmpty()) {
                val body = StrictAccountDeviceJson.decodeAndValidate(
                    response.body,
                    4_194_304,
                    true
                )
                IncomingCiphertextPage(
                    messages = decodePending(JSONArray(body), limit),
                    unavailable = emptyList(),
                    nextCursor = null,
                    pagingSupported = false
                )
            } else {
                // Only one matching header name carrying the single value "1" is accepted. Two
                // spellings, several values, or a value such as "true" fail the page.
                require(markerHeaders.size == 1 && markerValues == listOf("1")) {
                    "Invalid message paging capability"
                }
                val body = JSONObject(
                    StrictAccountDeviceJson.decodeAndValidate(
                        response.body,
                        MAX_PAGE_BYTES
                    )
                )
                // The page object must have exactly these three keys; an extra or a missing key
                // fails the page.
                body.requireExactKeys(setOf("messages", "unavailable", "nextCursor"))
                val messages = decodePending(body.getJSONArray("messages"), limit)
                val unavailableArray = body.getJSONArray("unavailable")
                // Delivered and unavailable rows share one limit. With limit 100 and 60 messages,
                // at most 40 unavailable rows are allowed.
                require(unavailableArray.length() <= limit - messages.size) {
                    "Backend returned too many page rows"
                }
                val unavailable = buildList {
                    for (index in 0 until unavailableArray.length()) {
                        val item = unavailableArray.get(index)
                        // A non-object entry fails the page here.
                        require(item is JSONObject)
                        item.requireExactKeys(setOf("serverEnvelopeId", "code"))
                        val serverId = item.requireString(
                            "serverEnvelopeId",
                            MAX_ID_LENGTH
                        ).also { it.requireOpaqueId("Unavailable server envelope id") }
                        val code = item.requireString(
                            "code",
                            MAX_CIPHERTEXT_KIND_LENGTH
                        )
                        // Any disposition outside UNAVAILABLE_CODES fails the whole page.
                        require(code in UNAVAILABLE_CODES) {
                            "Unsupported unavailable message disposition"
                        }
                        add(UnavailableIncomingCiphertext(serverId, code))
                    }
                }
                // Ids are pooled across both lists, so no envelope can appear as both delivered
                // and unavailable, nor twice in either list.
                val allIds = messages.map(IncomingCiphertextEnvelope::serverEnvelopeId) +
                    unavailable.map(UnavailableIncomingCiphertext::serverEnvelopeId)
                require(allIds.toSet().size == allIds.size) {
                    "Repeated server envelope in one page"
                }
                // nextCursor must be present as a key. JSON null ends paging, a string is
                // validated as a cursor, and any other type fails.
                val nextCursor = when (val raw = body.get("nextCursor")) {
                    JSONObject.NULL -> null
                    is String -> raw.also { it.requirePageCursor() }
                    else -> error("Invalid message page cursor")
                }
                // A page that names a next cursor must carry at least one row; otherwise a caller
                // following cursors could loop without progress.
                require(nextCursor == null || allIds.isNotEmpty()) {
                    "Nonadvancing empty page"
                }
                // Getting back the same cursor that was sent would also make no progress, so it is
                // refused.
                require(nextCursor == null || nextCursor != cursor) {
                    "Repeated page cursor"
                }
                IncomingCiphertextPage(
                    messages = messages,
                    unavailable = unavailable,
                    nextCursor = nextCursor,
                    pagingSupported = true
                )
            }
        }
        // Every exception from parsing collapses into one failure code; the require messages are
        // not passed on.
        return parsed.fold(
            onSuccess = { NetworkResult.Success(it) },
            onFailure = {
                NetworkResult.Failure("MALFORMED_PENDING_CIPHERTEXT_PAGE")
            }
        )
    }

    /**
     * Delegates to requireIncomingCiphertextPageCursor. It is used both for the cursor sent and
     * for the nextCursor received.
     */
    private fun String.requirePageCursor() {
        requireIncomingCiphertextPageCursor()
    }

    override suspend fun acknowledgeCiphertext(
        serverEnvelopeId: String,
        messageId: String
    ): NetworkResult<CiphertextAckReceipt> {
        // Both ids are checked before the request. A blank id, an overlong id or one containing a
        // line break throws to the caller.
        serverEnvelopeId.requireOpaqueId("Server envelope id")
        messageId.requireOpaqueId("Message id")
        // The request body is a one-field JSON object as UTF-8 bytes, e.g. {"messageId":"m1"}.
        val body = JSONObject()
            .put("messageId", messageId)
            .toString()
            .encodeToByteArray()
        // The server envelope id is percent-encoded into the path. The idempotency key depends
        // only on the two ids, so retrying the same acknowledgement sends the same key.
        return when (
            val result = transport.execute(
                method = BackendHttpMethod.POST,
                path = "/v1/messages/${serverEnvelopeId.encodePathSegment()}/ack",
                body = body,
                idempotencyKey = ackIdempotencyKey(serverEnvelopeId, messageId)
            )
        ) {
            is NetworkResult.Success -> parseAckResponse(
                response = result.value.body,
                expectedServerEnvelopeId = serverEnvelopeId,
                expectedMessageId = messageId
            )
            is NetworkResult.Failure -> result
        }
    }

    /**
     * The whole body is decoded as a JSON array, and any exception becomes
     * MALFORMED_PENDING_CIPHERTEXT_RESPONSE.
     */
    private fun parsePendingResponse(
        response: ByteArray,
        limit: Int
    ): NetworkResult<List<IncomingCiphertextEnvelope>> {
        val result = runCatching {
            decodePending(JSONArray(response.decodeToString()), limit)
        }
        return result.fold(
            onSuccess = { envelopes -> NetworkResult.Success(envelopes) },
            onFailure = {
                NetworkResult.Failure(
                    code = "MALFORMED_PENDING_CIPHERTEXT_RESPONSE"
                )
            }
        )
    }

    /**
     * Shared by both fetch methods. It throws on the first bad item, so the caller gets either
     * every envelope or none.
     */
    private fun decodePending(
        array: JSONArray,
        limit: Int
    ): List<IncomingCiphertextEnvelope> {
        // Checked before any item is decoded, so an oversized array fails without building
        // envelopes.
        require(array.length() <= limit) {
            "Backend returned too many ciphertexts"
        }
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                val item = array.get(index) as? JSONObject
                    ?: throw IllegalArgumentException("Pending ciphertext item must be an object")
                // PENDING_KEYS lists all ten fields; an extra field fails as well as a missing
                // one.
                item.requireExactKeys(PENDING_KEYS)
                val envelope = IncomingCiphertextEnvelope(
                    serverEnvelopeId = item.requireString(
                        "serverEnvelopeId",
                        MAX_ID_LENGTH
                    ),
                    protocolVersion = item.requireString(
                        "protocolVersion",
                        MAX_PROTOCOL_LENGTH
                    ),
                    messageId = item.requireString(
                        "messageId",
                        MAX_ID_LENGTH
                    ),
                    senderAccountId = item.requireString(
                        "senderAccountId",
                        MAX_ACCOUNT_LENGTH
                    ),
                    senderDeviceId = item.requirePositiveInt("senderDeviceId"),
                    recipientAccountId = item.requireString(
                        "recipientAccountId",
                        MAX_ACCOUNT_LENGTH
                    ),
                    recipientDeviceId = item.requirePositiveInt("recipientDeviceId"),
                    ciphertextKind = item.requireString(
                        "ciphertextKind",
                        MAX_CIPHERTEXT_KIND_LENGTH
                    ),
                    ciphertextBase64 = item.requireString(
                        "ciphertextBase64",
                        MAX_CIPHERTEXT_BASE64_LENGTH
                    ),
                    createdAtEpochMillis = item.requireLong("createdAtEpochMillis")
                )
                // An envelope addressed to any other account or device fails the whole batch.
                require(envelope.recipientAccountId == localRecipient.accountId.value) {
                    "Pending ciphertext account mismatch"
                }
                require(envelope.recipientDeviceId == localRecipient.deviceId) {
                    "Pending ciphertext device mismatch"
                }
                add(envelope)
            }
        }
    }

    private fun parseAckResponse(
        response: ByteArray,
        expectedServerEnvelopeId: String,
        expectedMessageId: String
    ): NetworkResult<CiphertextAckReceipt> {
        val result = runCatching {
            val json = JSONObject(response.decodeToString())
            // The response may carry the three required keys alone, or those three plus requestId,
            // and nothing else.
            val keys = json.keys().asSequence().toSet()
            require(
                keys == ACK_REQUIRED_KEYS ||
                    keys == ACK_REQUIRED_KEYS + "requestId"
            ) { "Invalid ACK response fields" }
            // The receipt is built first and then must echo both ids that were sent. A mismatch
            // yields MALFORMED_ACK_RESPONSE like any parse error.
            CiphertextAckReceipt(
                serverEnvelopeId = json.requireString(
                    "serverEnvelopeId",
                    MAX_ID_LENGTH
                ),
                messageId = json.requireString(
                    "messageId",
                    MAX_ID_LENGTH
                ),
                acknowledgedAtEpochMillis = json.requireLong("acknowledgedAtEpochMillis"),
                requestId = if (json.has("requestId")) {
                    // requestId is read only when present; when it is absent the receipt gets
                    // null.
                    json.requireString(
                        "requestId",
                        MAX_ID_LENGTH
                    )
                } else {
                    null
                }
            ).also { receipt ->
                require(receipt.serverEnvelopeId == expectedServerEnvelopeId) {
                    "ACK server envelope mismatch"
                }
                require(receipt.messageId == expectedMessageId) {
                    "ACK message mismatch"
                }
            }
        }
        return result.fold(
            onSuccess = { receipt -> NetworkResult.Success(receipt) },
            onFailure = {
                NetworkResult.Failure(
                    code = "MALFORMED_ACK_RESPONSE"
                )
            }
        )
    }

    private fun JSONObject.requireExactKeys(expected: Set<String>) {
        require(keys().asSequence().toSet() == expected) {
            "Invalid response fields"
        }
    }

    private fun JSONObject.requireString(key: String, maxLength: Int): String {
        // org.json's get throws when the key is missing. A number, a boolean or JSON null fails
        // the String cast.
        val value = get(key) as? String
            ?: throw IllegalArgumentException("Invalid string field: $key")
        // Empty or whitespace-only values such as "  " are refused.
        require(value.isNotBlank()) { "Invalid string field: $key" }
        require(value.length <= maxLength) { "Response field is too long: $key" }
        return value
    }

    private fun JSONObject.requirePositiveInt(key: String): Int {
        // org.json may return a numeric field as Int or Long depending on its size, so both are
        // accepted.
        val value = when (val raw = get(key)) {
            is Int -> raw
            is Long -> {
                // A value such as 3000000000 is outside Int range and fails here instead of
                // wrapping when narrowed.
                require(raw in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
                    "Integer field out of range: $key"
                }
                raw.toInt()
            }
            else -> throw IllegalArgumentException("Invalid integer field: $key")
        }
        // Zero and negative values fail, so device ids start at 1.
        return value.also { require(it > 0) { "Integer field must be positive: $key" } }
    }

    private fun JSONObject.requireLong(key: String): Long {
        // A fractional number or a numeric string fails; no rounding or parsing is attempted.
        return when (val raw = get(key)) {
            is Int -> raw.toLong()
            is Long -> raw
            else -> throw IllegalArgumentException("Invalid long field: $key")
        }
    }

    private fun String.requireOpaqueId(label: String) {
        require(isNotBlank()) { "$label is required" }
        require(length <= MAX_ID_LENGTH) {
            "$label is too long"
        }
        // Carriage returns and line feeds are refused in ids.
        require(all { it != '\r' && it != '\n' }) { "$label contains invalid characters" }
    }

    /**
     * Percent-encodes the UTF-8 bytes of the string and keeps only ASCII letters, digits and -._~
     * as they are. For example, "a/b" becomes "a%2Fb" because '/' is 0x2F, which gives HEX[2] and
     * HEX[15]. "é" is the bytes C3 A9, so it becomes "%C3%A9".
     */
    private fun String.encodePathSegment(): String {
        val out = StringBuilder(length)
        for (byte in toByteArray(StandardCharsets.UTF_8)) {
            // Masking turns a negative signed byte such as -61 into 195 (0xC3), so both hex
            // lookups stay within 0..15.
            val value = byte.toInt() and 0xff
            val safe =
                value in 'a'.code..'z'.code ||
                    value in 'A'.code..'Z'.code ||
                    value in '0'.code..'9'.code ||
                    value == '-'.code ||
                    value == '.'.code ||
                    value == '_'.code ||
                    value == '~'.code
            if (safe) out.append(value.toChar()) else {
                out.append('%')
                out.append(HEX[value ushr 4])
                out.append(HEX[value and 0x0f])
            }
        }
        return out.toString()
    }

    private fun ackIdempotencyKey(
        serverEnvelopeId: String,
        messageId: String
    ): String {
        val digest = MessageDigest.getInstance("SHA-256").run {
            update(serverEnvelopeId.toByteArray(StandardCharsets.UTF_8))
            // A zero byte separates the ids, so ("ab","c") and ("a","bc") hash different inputs.
            update(0)
            update(messageId.toByteArray(StandardCharsets.UTF_8))
            digest()
        }
        return try {
            // The key is the 11-character prefix plus 64 uppercase hex digits from the 32-byte
            // digest, 75 characters in all.
            buildString(ACK_IDEMPOTENCY_PREFIX.length + digest.size * 2) {
                append(ACK_IDEMPOTENCY_PREFIX)
                digest.forEach { byte ->
                    val value = byte.toInt() and 0xff
                    append(HEX[value ushr 4])
                    append(HEX[value and 0x0f])
                }
            }
        } finally {
            // Runs even if encoding throws, and clears the digest array once the hex string is
            // built.
            digest.fill(0)
        }
    }

    private companion object {
        const val ACK_IDEMPOTENCY_PREFIX = "ack-sha256:"
        /**
         * Uppercase hex digits, shared by path encoding and the idempotency key.
         */
        const val HEX = "0123456789ABCDEF"
        /**
         * Length caps are counted in UTF-16 chars, as String.length reports them.
         */
        const val MAX_ACCOUNT_LENGTH = 128
        const val MAX_CIPHERTEXT_BASE64_LENGTH = 47_185_920
        const val MAX_CIPHERTEXT_KIND_LENGTH = 64
        const val MAX_ID_LENGTH = 256
        /**
         * Passed to the body validator only on the paged branch; the bare-array branch passes its
         * own literal limit.
         */
        const val MAX_PAGE_BYTES = 3_145_728
        const val MAX_PROTOCOL_LENGTH = 128
        val UNAVAILABLE_CODES = setOf(
            "MESSAGE_ENVELOPE_INVALID",
            "MESSAGE_ENVELOPE_TOO_LARGE"
        )
        val PENDING_KEYS = setOf(
            "serverEnvelopeId",
            "protocolVersion",
            "messageId",
            "senderAccountId",
            "senderDeviceId",
            "recipientAccountId",
            "recipientDeviceId",
            "ciphertextKind",
            "ciphertextBase64",
            "createdAtEpochMillis"
        )
        val ACK_REQUIRED_KEYS = setOf(
            "serverEnvelopeId",
            "messageId",
            "acknowledgedAtEpochMillis"
        )
    }
}
