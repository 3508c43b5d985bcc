/*
 * Holds the composer's disappearing-message choice and converts it into retention selections. Text
 * gets a TTL selection only when a duration is set. Media uses one-view mode when chosen and
 * otherwise reuses the text selection.
 */
package com.taltavex.feature.chat

import com.taltavex.core.messaging.MessageRetentionMode
import com.taltavex.core.messaging.MessageRetentionSelection

data class EphemeralComposerSelection(
    val ttlMillis: Long? = null,
    val oneViewMedia: Boolean = false
) {
    init {
        // Any non-null TTL outside DURATIONS throws IllegalArgumentException.
        require(ttlMillis == null || ttlMillis in DURATIONS)
    }

    fun forText(): MessageRetentionSelection? =
        ttlMillis?.let { MessageRetentionSelection(MessageRetentionMode.TTL, it) }

    fun forMedia(): MessageRetentionSelection? =
        if (oneViewMedia) {
            MessageRetentionSelection(
                MessageRetentionMode.ONE_VIEW_MEDIA,
                ttlMillis ?: 86_400_000L
            )
        } else {
            forText()
        }

    companion object {
        /**
         * One hour, one day and seven days, in milliseconds.
         */
        val DURATIONS = setOf(3_600_000L, 86_400_000L, 604_800_000L)
    }
}
