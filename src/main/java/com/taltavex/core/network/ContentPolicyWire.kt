/*
 * Checks content-policy HTTP responses and their JSON bodies strictly, so any deviation becomes a
 * failure. parse checks the status and headers, decodes the size-limited body and passes the
 * JSONObject to a caller lambda. The helpers keys, string, long, int, account, id and registration
 * reject bad input by throwing from require. Throws inside that lambda are caught by parse and
 * become NetworkResult.Failure. base64, decode32 and ids handle exactly-32-byte values and
 * strictly ascending positive id lists.
 */
package com.taltavex.core.network

import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.Base64
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object ContentPolicyWire {
    private val commonKeys = setOf(
        "protocolVersion",
        "viewId",
        "sourceAccountId",
        "sourceDeviceId",
        "recipientAccountId",
        "expiresAtEpochMillis",
        "state",
    )

    fun keys(json: JSONObject, expected: Set<String>) {
        // The key set must equal the expected set exactly, so both a missing key and an unknown
        // extra key fail.
        require(json.keys().asSequence().toSet() == expected)
    }

    fun string(json: JSONObject, name: String): String = json.get(name).let {
        require(it is String)
        it
    }

    fun long(json: JSONObject, name: String): Long = json.get(name).let {
        // Only integral JSON numbers pass; a Double such as 1.5 fails.
        require(it is Int || it is Long)
        (it as Number).toLong()
    }

    /**
     * The range is 1..Int.MAX_VALUE, so 0, negatives and 2147483648 (a Long beyond Int) all fail.
     */
    fun int(json: JSONObject, name: String): Int =
        long(json, name).also { require(it in 1..Int.MAX_VALUE.toLong()) }.toInt()

    // Trimmed, non-blank, control-free and at most 128 chars / 128 UTF-8 bytes.
    fun account(value: String) {
        require(
            value.isNotBlank() && value == value.trim() && value.length <= 128 &&
                value.none { it.isISOControl() },
        )
        require(value.encodeToByteArray(throwOnInvalidSequence = true).size <= 128)
    }

    // Lowercase UUID version 4.
    fun id(value: String) {
        require(Regex("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}").matches(value))
    }

    fun registration(
        json: JSONObject,
        state: String,
        authority: BackendSessionConfiguration,
        extra: Set<String> = emptySet(),
    ): OneViewRegistration {
        // The common keys plus any caller-supplied extra keys form the only allowed key set.
        keys(json, commonKeys + extra)
        // The caller supplies the expected state, which must match exactly, as must the protocol
        // version string.
        require(string(json, "protocolVersion") == "RAVEN_ONE_VIEW_V1" && string(json, "state") == state)
        val viewId = string(json, "viewId")
        id(viewId)
        val source = string(json, "sourceAccountId")
        account(source)
        val recipient = string(json, "recipientAccountId")
        account(recipient)
        val expires = long(json, "expiresAtEpochMillis")
        require(expires > 0)
        return OneViewRegistration(
            viewId = viewId,
            source = MessagingDeviceAddress(
                MessagingAccountId(source),
                int(json, "sourceDeviceId"),
            ),
            recipientAccountId = recipient,
            expiresAtEpochMillis = expires,
            authority = authority,
        )
    }

    /**
     * The caller's parse lambda runs inside the try, so its exceptions also become the single
     * MALFORMED_CONTENT_POLICY_RESPONSE failure.
     */
    fun <T> parse(response: BackendHttpResponse, status: Int, parse: (JSONObject) -> T): NetworkResult<T> =
        try {
            require(response.statusCode == status)
            // The policy header must occur once across all case variants of its name and carry
            // exactly "1".
            require(values(response.headers, "Raven-Content-Policy") == listOf("1"))
            val contentTypes = values(response.headers, "Content-Type")
            require(contentTypes.size == 1 && contentTypes.single().substringBefore(';').trim()
                .equals("application/json", ignoreCase = true))
            val cacheControls = values(response.headers, "Cache-Control")
            // For example, "private, no-store" passes, but "no-cache" fails, and so does a second
            // Cache-Control value.
            require(cacheControls.size == 1 && cacheControls.single().split(',')
                .any { it.trim().equals("no-store", ignoreCase = true) })
            NetworkResult.Success(parse(JSONObject(StrictAccountDeviceJson.decodeAndValidate(response.body, 16384))))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            NetworkResult.Failure("MALFORMED_CONTENT_POLICY_RESPONSE")
        }

    /**
     * Values from every case variant of the name are concatenated, so "content-type" and
     * "Content-Type" with one value each give two values.
     */
    private fun values(headers: Map<String, List<String>>, name: String): List<String> =
        headers.filterKeys { it.equals(name, ignoreCase = true) }.values.flatten()

    fun base64(bytes: ByteArray): String {
        require(bytes.size == 32)
        return Base64.getEncoder().encodeToString(bytes)
    }

    // Accepts only the canonical Base64 form of exactly 32 bytes; rejected bytes are wiped.
    fun decode32(text: String): ByteArray {
        // Padded Base64 of 32 bytes is 11 four-character groups, i.e. 44 characters.
        require(text.length == 44)
        val value = Base64.getDecoder().decode(text)
        if (value.size != 32 || Base64.getEncoder().encodeToString(value) != text) {
            value.fill(0)
            throw IllegalStateException("Noncanonical capability")
        }
        return value
    }

    @Throws(JSONException::class)
    fun ids(array: JSONArray): List<Int> {
        require(array.length() <= 256)
        val values = (0 until array.length()).map { index ->
            val value = array.get(index)
            require(value is Int || value is Long)
            val number = (value as Number).toLong()
            require(number in 1..Int.MAX_VALUE.toLong())
            number.toInt()
        }
        // The list must already be strictly ascending: [1, 3, 2] fails the sort check and [1, 1]
        // fails the distinct check.
        require(values == values.distinct().sorted())
        return values.toList()
    }
}
