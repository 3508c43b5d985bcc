/*
 * Answers attachment reference questions for media cache code against the current chat repository.
 * Callers can swap that repository through use at any time, and each call reads the current one
 * once.
 */
package com.taltavex.app

import com.taltavex.core.messaging.LocalChatRepository
import com.taltavex.core.messaging.MediaCacheDeletion
import com.taltavex.core.messaging.MediaCacheReferenceGuard
import java.util.concurrent.atomic.AtomicReference

internal class RuntimeMediaReferences(
    initial: LocalChatRepository,
) : MediaCacheReferenceGuard {
    private val current = AtomicReference(initial)

    fun use(repository: LocalChatRepository) {
        current.set(repository)
    }

    suspend fun referenced(ids: Set<String>): Set<String> =
        current.get().referencedAttachmentFileIds(ids)

    /**
     * If the current repository is not a reference guard, the file is reported as retained and
     * delete is never invoked.
     */
    override suspend fun deleteUnreferencedMediaCache(
        fileId: String,
        delete: () -> Boolean,
    ): MediaCacheDeletion =
        (current.get() as? MediaCacheReferenceGuard)?.deleteUnreferencedMediaCache(
            fileId = fileId,
            delete = delete,
        ) ?: MediaCacheDeletion.RETAINED
}
