/*
 * Declares a suspending call that takes a file id and a delete callback, and reports the result as
 * a MediaCacheDeletion.
 */
package com.taltavex.core.messaging

interface MediaCacheReferenceGuard {
    suspend fun deleteUnreferencedMediaCache(
        fileId: String,
        delete: () -> Boolean,
    ): MediaCacheDeletion
}
