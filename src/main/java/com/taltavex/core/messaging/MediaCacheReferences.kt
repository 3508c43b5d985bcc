/*
 * Checks a set of candidate media cache ids and finds which one, if any, a message body names. The
 * id format accepted here is exactly 32 lowercase hex characters, which matches the 32 bytes that
 * referencedMediaCacheId reads after the descriptor prefix.
 */
package com.taltavex.core.messaging

import kotlin.text.Regex

internal const val MAX_MEDIA_CACHE_REFERENCE_CANDIDATES = 256
private val MEDIA_CACHE_ID = Regex("^[0-9a-f]{32}$")
private val MEDIA_DESCRIPTOR_PREFIX = "raven-media-v1:".encodeToByteArray()

internal fun validatedMediaCacheCandidates(ids: Set<String>): Set<String> {
    require(ids.size <= MAX_MEDIA_CACHE_REFERENCE_CANDIDATES) {
        "Too many media cache reference candidates"
    }
    // The size is checked again on the copy, so a set that changes after the first check still
    // can't pass more than 256 entries on.
    val snapshot = ids.toSet()
    require(snapshot.size <= MAX_MEDIA_CACHE_REFERENCE_CANDIDATES) {
        "Too many media cache reference candidates"
    }
    require(snapshot.all { it.matches(MEDIA_CACHE_ID) }) {
        "Invalid media cache reference candidate"
    }
    return snapshot
}

internal fun referencedMediaCacheId(body: ByteArray, candidates: Set<String>): String? {
    // The body needs the prefix plus 32 id bytes; any trailing bytes are allowed and ignored.
    if (body.size < MEDIA_DESCRIPTOR_PREFIX.size + 32) return null
    if (!MEDIA_DESCRIPTOR_PREFIX.indices.all { body[it] == MEDIA_DESCRIPTOR_PREFIX[it] }) return null
    val candidate = ByteArray(32)
    System.arraycopy(
        body,
        MEDIA_DESCRIPTOR_PREFIX.size,
        candidate,
        0,
        candidate.size,
    )
    return try {
        // Only bytes 0-9 and a-f pass, so decoding can't fail and uppercase ids return null.
        if (candidate.any { byte -> byte !in '0'.code.toByte()..'9'.code.toByte() &&
            byte !in 'a'.code.toByte()..'f'.code.toByte() }
        ) return null
        val textId = candidate.decodeToString(throwOnInvalidSequence = true)
        textId.takeIf { it in candidates }
    } finally {
        // The copied id bytes are zeroed on every exit, including the early null return.
        candidate.fill(0)
    }
}
