/*
 * Validating readers for org.json fields, plus an encoder for URL path segments. Every check uses
 * require, so any missing, blank, out-of-range or undecodable value surfaces as
 * IllegalArgumentException. Callers therefore handle one exception type for any malformed payload.
 * The optional readers return null only for an absent, JSON-null or blank field; a present but
 * invalid value still throws.
 */
package com.taltavex.core.network

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Base64

import org.json.JSONObject

internal fun encodePathSegment(value: String): String {
    require(value.isNotBlank()) { "Path value must not be blank" }
    require(value.length <= MAX_PATH_SEGMENT_LENGTH) { "Path value is too long" }
    // URLEncoder writes a space as plus, and a literal plus is already turned into %2B, so this
    // replace only affects spaces: "a b" becomes "a%20b".
    return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")
}

internal fun JSONObject.requiredString(name: String): String {
    val value = optString(name, "")
    require(value.isNotBlank()) { "Missing $name" }
    return value
}

internal fun JSONObject.optionalString(name: String): String? =
    if (!has(name) || isNull(name)) null else optString(name).ifBlank { null }

internal fun JSONObject.requiredPositiveInt(name: String): Int {
    // The Int.MIN_VALUE fallback covers a missing or non-numeric field and always fails the
    // positive check.
    val value = optInt(name, Int.MIN_VALUE)
    require(value > 0) { "Invalid $name" }
    return value
}

internal fun JSONObject.requiredNonNegativeInt(name: String): Int {
    val value = optInt(name, Int.MIN_VALUE)
    require(value >= 0) { "Invalid $name" }
    return value
}

/**
 * Zero is accepted here, and a present negative or non-numeric value throws rather than returning
 * null.
 */
internal fun JSONObject.optionalInt(name: String): Int? {
    if (!has(name) || isNull(name)) return null
    val value = optInt(name, Int.MIN_VALUE)
    require(value >= 0) { "Invalid $name" }
    return value
}

internal fun JSONObject.requiredPositiveLong(name: String): Long {
    val value = optLong(name, Long.MIN_VALUE)
    require(value > 0L) { "Invalid $name" }
    return value
}

/**
 * Valid base64 that decodes to zero bytes is still rejected.
 */
internal fun JSONObject.requiredBase64(name: String): ByteArray =
    decodeBase64(requiredString(name), name).also { require(it.isNotEmpty()) { "Empty $name" } }

internal fun JSONObject.optionalBase64(name: String): ByteArray? {
    val encoded = optionalString(name) ?: return null
    return decodeBase64(encoded, name).also { require(it.isNotEmpty()) { "Empty $name" } }
}

private fun decodeBase64(encoded: String, field: String): ByteArray = try {
    Base64.getDecoder().decode(encoded)
} catch (error: IllegalArgumentException) {
    // The field name is added to the message, and the decoder's error is kept as the cause.
    throw IllegalArgumentException("Invalid base64 field $field", error)
}

private const val MAX_PATH_SEGMENT_LENGTH = 128
