@file:JvmName("IncomingCiphertextTraversalStoreKt")

package com.taltavex.core.network

import java.util.Base64
import java.util.UUID

fun Long.nextIncomingTraversalRevision(): Long {
    // Rejects negatives and Long.MAX_VALUE so the increment never overflows; for example, 0 gives
    // 1.
    check(this in 0 until Long.MAX_VALUE) { "Message traversal revision exhausted" }
    return this + 1
}

fun String.requireIncomingTraversalOwner() {
    val parsed = UUID.fromString(this)
    // Only the lowercase canonical form of a version-4, variant-2 UUID passes, and fromString
    // throws on malformed input.
    require(parsed.toString() == this && parsed.version() == 4 && parsed.variant() == 2) {
        "Invalid message traversal owner"
    }
}

fun String.requireIncomingCiphertextPageCursor() {
    // Cursor must be 1..1024 characters of the URL-safe base64 alphabet, without padding.
    require(
        length in 1..1024 &&
            all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' },
    )
    // Must round-trip through canonical unpadded URL-safe base64.
    require(Base64.getUrlEncoder().withoutPadding().encodeToString(Base64.getUrlDecoder().decode(this)) == this)
}
