/*
 * Two modes: require cached media, or allow media to be missing.
 */
package com.taltavex.core.messaging

enum class HistoryTransferMissingMediaPolicy {
    REQUIRE_CACHED_MEDIA,
    ALLOW_MISSING_MEDIA,
}
