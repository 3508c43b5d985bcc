/*
 * Derives call media key bytes with HKDF-SHA256: hkdfSalt depends on the call id alone, hkdfInfo
 * binds the call id, both device addresses and both public keys, and hkdfSha256 expands
 * caller-supplied key material under that salt and info. Every field is length-prefixed, and any
 * empty or over-512-byte field throws IllegalArgumentException.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.charset.StandardCharsets

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private const val HMAC_SHA256 = "HmacSHA256"
private const val MEDIA_DOMAIN = "RAVEN_MEDIA_E2EE_V1"

// Per-call salt: HMAC-SHA256 under an all-zero key over the domain label and call id.
internal fun hkdfSalt(callId: String): ByteArray {
    val extract = Mac.getInstance(HMAC_SHA256)
    extract.init(SecretKeySpec(ByteArray(32), HMAC_SHA256))
    return extract.doFinal((MEDIA_DOMAIN + callId).toByteArray(StandardCharsets.UTF_8))
}

// Length-prefixed encoding of everything the media key is bound to.
internal fun hkdfInfo(
    callId: String,
    caller: MessagingDeviceAddress,
    responder: MessagingDeviceAddress,
    callerPublic: ByteArray,
    responderPublic: ByteArray,
): ByteArray =
    ByteArrayOutputStream().also { output ->
        DataOutputStream(output).use { data ->
            data.writeCanonicalString(MEDIA_DOMAIN)
            // Field order is fixed: swapping caller and responder, or the two public keys, yields
            // different info and so a different key.
            data.writeCanonicalString(callId)
            data.writeAddress(caller)
            data.writeAddress(responder)
            data.writeBytes(callerPublic)
            data.writeBytes(responderPublic)
        }
    }.toByteArray()

// HKDF extract-and-expand with HMAC-SHA256; intermediate key material is zeroed after use.
internal fun hkdfSha256(
    inputKeyMaterial: ByteArray,
    salt: ByteArray,
    info: ByteArray,
    outputBytes: Int,
): ByteArray {
    // 8,160 is 255 blocks of 32 bytes, the most a one-byte counter can index; 32 bytes takes one
    // block, 33 takes two.
    require(outputBytes in 1..8_160) { "HKDF output length is invalid" }
    val extract = Mac.getInstance(HMAC_SHA256)
    extract.init(SecretKeySpec(salt, HMAC_SHA256))
    val prk = extract.doFinal(inputKeyMaterial)
    val output = ByteArray(outputBytes)
    var previous = ByteArray(0)
    var offset = 0
    var counter = 1
    try {
        while (offset < outputBytes) {
            val block = Mac.getInstance(HMAC_SHA256).run {
                init(SecretKeySpec(prk, HMAC_SHA256))
                // On the first pass previous is empty, so block one is HMAC over info and counter
                // 1; later blocks chain in the prior block.
                update(previous)
                update(info)
                update(counter.toByte())
                doFinal()
            }
            previous.fill(0)
            previous = block
            // Only the last block is cut short: for 40 bytes the second block contributes 8.
            val size = minOf(block.size, outputBytes - offset)
            block.copyInto(output, destinationOffset = offset, endIndex = size)
            offset += size
            counter += 1
        }
        previous.fill(0)
    } finally {
        // Runs even when a Mac call throws, so the pseudorandom key is wiped on every exit path.
        prk.fill(0)
    }
    return output
}

private fun DataOutputStream.writeAddress(address: MessagingDeviceAddress) {
    writeCanonicalString(address.accountId.value)
    writeInt(address.deviceId)
}

/**
 * A 4-byte big-endian length before each field keeps the concatenation unambiguous; the limit
 * counts UTF-8 bytes, not characters.
 */
private fun DataOutputStream.writeCanonicalString(value: String) {
    val bytes = value.toByteArray(StandardCharsets.UTF_8)
    require(bytes.size in 1..512) { "Media key context string is invalid" }
    writeInt(bytes.size)
    write(bytes)
}

private fun DataOutputStream.writeBytes(value: ByteArray) {
    require(value.size in 1..512) { "Media key context bytes are invalid" }
    writeInt(value.size)
    write(value)
}
