/*
 * A call history record whose key is the SHA-256 historyDigest of peer id and call id, so stored
 * keys hold no raw identifiers, and whose logged text shows only direction and outcome.
 */
package com.taltavex.core.calls

import java.security.MessageDigest
import java.util.Base64

/**
 * SHA-256 of the text, URL-safe base64 without padding (43 characters), as the history store keys
 * its rows.
 */
internal fun String.historyDigest(): String =
    Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8)))

/**
 * The defaults describe a call that has just started: IN_PROGRESS, with zero duration and no
 * connect or end time.
 */
data class CallHistoryEntry(
    val callId: CallId,
    val peerAccountId: String,
    val direction: CallHistoryDirection,
    val mediaMode: CallMediaMode,
    val startedAtEpochMillis: Long,
    val connectedAtEpochMillis: Long? = null,
    val endedAtEpochMillis: Long? = null,
    val durationMillis: Long = 0L,
    val outcome: CallHistoryOutcome = CallHistoryOutcome.IN_PROGRESS,
    val recovered: Boolean = false,
) {
    // The NUL separator keeps ("ab","c") and ("a","bc") from hashing alike, unless an id itself
    // contains NUL.
    val key: String
        get() = (peerAccountId + KEY_SEPARATOR + callId.value).historyDigest()

    override fun toString(): String = "CallHistoryEntry([REDACTED], $direction, $outcome)"

    private companion object {
        private const val KEY_SEPARATOR = "\u0000"
    }
}
