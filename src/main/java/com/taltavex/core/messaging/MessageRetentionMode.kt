/*
 * Lists the two retention modes: timed expiry or one-view media.
 */
package com.taltavex.core.messaging

enum class MessageRetentionMode {
    TTL,
    ONE_VIEW_MEDIA,
}
