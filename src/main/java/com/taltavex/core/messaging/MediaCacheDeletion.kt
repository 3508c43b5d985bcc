/*
 * Lists the three outcomes that a guarded media cache deletion can report.
 */
package com.taltavex.core.messaging

enum class MediaCacheDeletion {
    DELETED,
    REFERENCED,
    RETAINED,
}
