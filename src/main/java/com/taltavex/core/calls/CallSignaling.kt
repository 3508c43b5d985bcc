/*
 * Validates call-signaling text fields against size and format limits. validateText is the shared
 * base check for non-blank input, no NUL and a UTF-8 byte limit. validateSdp and
 * validateMediaKeyAdvertisement apply it with their own limits; the media key check then decodes
 * base64 and checks the key's length, first byte and encoding. Every check fails with
 * IllegalArgumentException.
 */
package com.taltavex.core.calls

import java.util.Base64
import java.util.UUID

internal fun validateText(
    value: String,
    maxBytes: Int,
    allowBlank: Boolean,
    field: String
) {
    require(allowBlank || value.isNotBlank()) { "$field must not be blank" }
    require('\u0000' !in value) { "$field must not contain NUL" }
    // The limit counts UTF-8 bytes, not characters, so "é" uses 2 bytes of maxBytes.
    require(value.toByteArray(Charsets.UTF_8).size <= maxBytes) { "$field exceeds size limit" }
}

internal fun validateSdp(value: String) = validateText(
    value = value,
    maxBytes = MAX_SDP_BYTES,
    allowBlank = false,
    field = "SDP"
)

internal fun requireCanonicalUuid(value: String, field: String) {
    // UUID.fromString also accepts shortened groups such as "1-1-1-1-1", so the length is checked
    // first.
    require(value.length == 36) { "$field must be canonical UUID" }
    val parsed = runCatching { UUID.fromString(value) }.getOrNull()
        ?: throw IllegalArgumentException("$field must be canonical UUID")
    // toString always emits lowercase, so this round trip rejects uppercase hex digits.
    require(parsed.toString() == value) {
        "$field must be lowercase canonical UUID"
    }
}

internal fun validateMediaKeyAdvertisement(value: String) {
    validateText(
        value = value,
        maxBytes = MAX_MEDIA_PUBLIC_KEY_BASE64_BYTES,
        allowBlank = false,
        field = "media ephemeral public key"
    )
    // A decoding failure is rethrown as IllegalArgumentException that keeps the cause, so callers
    // see one exception type.
    val decoded = try {
        Base64.getDecoder().decode(value)
    } catch (error: IllegalArgumentException) {
        throw IllegalArgumentException("Media ephemeral public key is not base64", error)
    }
    try {
        require(decoded.size == MEDIA_EPHEMERAL_PUBLIC_KEY_BYTES) {
            "Media ephemeral public key length is invalid"
        }
        require((decoded[0].toInt() and 0xFF) == 0x05) {
            "Media ephemeral public key type is invalid"
        }
        // The bytes are encoded again and must match the input exactly, so only one text form of
        // each key passes.
        require(Base64.getEncoder().encodeToString(decoded) == value) {
            "Media ephemeral public key base64 is not canonical"
        }
    } finally {
        // The decoded bytes are zeroed in finally, whether the checks pass or throw.
        decoded.fill(0)
    }
}

const val MAX_SIGNAL_TTL_MILLIS = 120_000L

internal const val MAX_ACCOUNT_ID_BYTES = 512

internal const val MAX_SDP_BYTES = 64 * 1024

internal const val MAX_ICE_CANDIDATE_BYTES = 4 * 1024

internal const val MAX_MID_BYTES = 256

internal const val MAX_FRAME_BYTES = 80 * 1024

/**
 * A 33-byte key encodes to 44 base64 characters, which is within
 * MAX_MEDIA_PUBLIC_KEY_BASE64_BYTES.
 */
internal const val MEDIA_EPHEMERAL_PUBLIC_KEY_BYTES = 33

internal const val MAX_MEDIA_PUBLIC_KEY_BASE64_BYTES = 64
