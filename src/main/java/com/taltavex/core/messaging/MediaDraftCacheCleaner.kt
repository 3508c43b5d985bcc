/*
 * Deletes on-disk media cache directories under root once a caller-supplied query shows they are
 * not referenced. Each directory is named by a 32-character lowercase hex id. Explicit cleanup
 * checks the given ids against referencedFileIds in batches, then removes each unreferenced
 * directory through the access fence and, when one is present, the reference guard. Reconciliation
 * walks root with a directory stream that stays open between calls, so each call examines and
 * deletes only a bounded slice. Every entry point takes the transfers mutex first, and
 * reconciliation then also takes sweepLock, which guards the stream, the pending set and the sweep
 * flags.
 */
package com.taltavex.core.messaging

import java.io.File
import java.nio.file.DirectoryStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MediaDraftCacheCleaner(
    private val root: File,
    private val referencedFileIds: suspend (Set<String>) -> Set<String>,
    internal val transfers: Mutex,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val cacheAccess: MediaCacheAccessFence = MediaCacheAccessFence(),
    private val referenceGuard: MediaCacheReferenceGuard? = null,
) {
    /**
     * Guards every reconciliation field below and is always taken after transfers, never before
     * it.
     */
    private val sweepLock = Mutex()
    /**
     * Once set by closeReconciliation, any later reconcileLocked call fails its check.
     */
    private var reconciliationClosed = false
    /**
     * Candidates collected by enumeration but not yet processed; while non-null, no further
     * directory entries are read.
     */
    private var pending: Set<String>? = null
    /**
     * The open enumeration of root, kept across calls so each turn resumes where the last stopped.
     */
    private var stream: DirectoryStream<Path>? = null
    private var iterator: Iterator<Path>? = null
    /**
     * Records that some deletion in the current sweep asked for a retry; it is reported and reset
     * only when the sweep completes.
     */
    private var dirtySweep = false
    /**
     * True once the stream is exhausted or failed, so the current pending set is the last batch of
     * this sweep.
     */
    private var streamEnded = false

    suspend fun cleanup(candidateIds: Set<String>): MediaDraftCleanup {
        // toSet builds a new set, so later changes to the caller's set cannot affect the cleanup.
        val requested = candidateIds.toSet()
        return cleanupSnapshot(requested)
    }

    private suspend fun cleanupSnapshot(candidateIds: Set<String>): MediaDraftCleanup {
        return withContext(ioDispatcher) {
            transfers.withLock {
                cleanupLocked(candidateIds, protectDeletion = false)
            }
        }
    }

    /**
     * Callers must already hold transfers. With protectDeletion, a busy fence skips the id instead
     * of waiting for it.
     */
    private suspend fun cleanupLocked(
        candidateIds: Set<String>,
        protectDeletion: Boolean,
    ): MediaDraftCleanup {
        if (candidateIds.isEmpty()) return MediaDraftCleanup()
        // A symlinked root or any malformed id rejects the whole request, and every id is reported
        // as retained untouched.
        if (Files.isSymbolicLink(root.toPath()) || candidateIds.any { !ID.matches(it) }) {
            return MediaDraftCleanup(retained = candidateIds)
        }
        val protectedFileIds = LinkedHashSet<String>()
        try {
            // Queries 256 ids at a time, so 600 ids cost three calls: 256, 256 and 88.
            candidateIds.toList().chunked(256).forEach { batch ->
                currentCoroutineContext().ensureActive()
                val requested = batch.toSet()
                val referenced = referencedFileIds(requested)
                // A reply naming ids that were not asked about fails the check, and is handled
                // like a failed query.
                check(referenced.all(requested::contains)) { "Invalid cache reference response" }
                protectedFileIds += referenced
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // If any batch fails, nothing is deleted, even ids from batches that succeeded.
            return MediaDraftCleanup(retained = candidateIds, referenceQueryFailed = true)
        }
        var deferredRetry = false

        val deleted = LinkedHashSet<String>()
        val referenced = LinkedHashSet(protectedFileIds)
        val retained = LinkedHashSet<String>()
        // Only ids that no query reported are attempted; referenced starts with the queried ids,
        // and the guard may add more.
        val unreferenced = candidateIds - protectedFileIds
        try {
            unreferenced.forEach { fileId ->
                currentCoroutineContext().ensureActive()
                // Runs inside the fence. directoryRetry carries the directory helper's retry flag
                // out of the guard callback into deferredRetry.
                val removeCanonicalDirectory: suspend () -> MediaCacheDeletion = {
                    var directoryRetry = false
                    val committedDeletion = {
                        val result = removeCanonicalChunkDirectory(fileId)
                        directoryRetry = result.retry
                        result.deleted
                    }
                    // Without a guard, or when the guard gives no verdict, the directory is removed directly.
                    val result = referenceGuard?.deleteUnreferencedMediaCache(fileId, committedDeletion)
                        ?: if (committedDeletion()) {
                            MediaCacheDeletion.DELETED
                        } else {
                            MediaCacheDeletion.RETAINED
                        }
                    if (directoryRetry) deferredRetry = true
                    result
                }
                val result = try {
                    if (protectDeletion) {
                        // Owned background turns use tryWrite, so a fence held elsewhere leaves
                        // the id retained and flags a retry rather than blocking.
                        when (val attempt = cacheAccess.tryWrite(fileId, removeCanonicalDirectory)) {
                            MediaCacheAccessFence.WriteAttempt.Busy -> {
                                deferredRetry = true
                                MediaCacheDeletion.RETAINED
                            }
                            is MediaCacheAccessFence.WriteAttempt.Completed -> attempt.value
                        }
                    } else {
                        cacheAccess.withCleanupWrite(fileId, removeCanonicalDirectory)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: MediaCacheBusyException) {
                    retained += fileId
                    deferredRetry = true
                    return@forEach
                }
                when (result) {
                    MediaCacheDeletion.DELETED -> deleted += fileId
                    MediaCacheDeletion.REFERENCED -> referenced += fileId
                    MediaCacheDeletion.RETAINED -> retained += fileId
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Ids not yet processed are counted as retained, because retained is derived from all
            // candidates rather than from the loop's own set.
            return MediaDraftCleanup(
                deleted = deleted,
                referenced = referenced,
                retained = candidateIds - deleted - referenced,
                referenceQueryFailed = true,
            )
        }
        return MediaDraftCleanup(deleted, referenced, retained, deferredRetry = deferredRetry)
    }

    /**
     * Uses the largest budget that the checks in reconcileBeforeReady allow.
     */
    suspend fun reconcileQuiescent(
        protectedIds: Set<String>,
    ): MediaDraftCleanup =
        reconcileBeforeReady(
            protectedIds = { protectedIds },
            maxExamined = 8192,
            maxCandidates = 4096,
        )

    /** Enumerates incrementally and deletes only after [protectedIds] has been read. */
    suspend fun reconcileBeforeReady(
        protectedIds: () -> Set<String>,
        maxExamined: Int = 128,
        maxCandidates: Int = 32,
    ): MediaDraftCleanup = withContext(ioDispatcher) {
        // candidateLimit may not exceed examinedLimit, because each examined entry adds at most
        // one candidate.
        require(
            maxExamined in 1..8192 &&
                maxCandidates in 1..4096 &&
                maxCandidates <= maxExamined,
        )
        transfers.withLock {
            sweepLock.withLock {
                // protectedIds is evaluated only after both locks are held, so the snapshot cannot
                // age while this call waits for them.
                reconcileLocked(
                    protectedFileIds = protectedIds(),
                    examinedLimit = maxExamined,
                    candidateLimit = maxCandidates,
                    protectDeletion = false,
                )
            }
        }
    }

    /**
     * Performs one bounded background turn without waiting behind a transfer.
     */
    suspend fun reconcileOwned(
        protectedIds: () -> Set<String>?,
        maxExamined: Int = 512,
        maxCandidates: Int = 128,
        removedDraftIds: () -> Set<String> = { emptySet() },
        acknowledgeRemoved: (Set<String>) -> Unit = {},
    ): MediaDraftCleanup = withContext(ioDispatcher) {
        check(referenceGuard != null) { "Live media reconciliation requires an atomic reference guard" }
        require(
            maxExamined in 1..8192 &&
                maxCandidates in 1..4096 &&
                maxCandidates <= maxExamined,
        )
        val acquired = Any()
        // The unique owner token lets the finally block unlock only this acquisition. A held mutex
        // returns at once with transferBusy.
        if (!transfers.tryLock(acquired)) {
            return@withContext MediaDraftCleanup(reconciliationLimited = true, transferBusy = true)
        }
        try {
            sweepLock.withLock {
                // A null protected set means the owner has retired, and this turn touches nothing.
                protectedIds() ?: return@withLock MediaDraftCleanup(ownerRetired = true)
                val removedFileIds = removedDraftIds().toSet()
                // The strict bound leaves the crawler at least one candidate slot: with
                // maxCandidates 128 and 5 removed ids, the crawler gets 123.
                require(removedFileIds.size <= 64 && removedFileIds.size < maxCandidates) {
                    "Removed-draft budget exceeds maintenance turn"
                }
                val explicitCleanup = cleanupLocked(
                    candidateIds = removedFileIds,
                    protectDeletion = true,
                )
                // Only ids that were deleted or found referenced are acknowledged; retained ids
                // are not reported to the caller as handled.
                acknowledgeRemoved(explicitCleanup.deleted + explicitCleanup.referenced)
                if (explicitCleanup.referenceQueryFailed) return@withLock explicitCleanup.copy(reconciliationLimited = true)
                // Abort before enumeration if protection vanished after the explicit cleanup.
                val protected = protectedIds() ?: return@withLock explicitCleanup.copy(ownerRetired = true)
                val crawlerCleanup = reconcileLocked(
                    protectedFileIds = protected,
                    examinedLimit = maxExamined,
                    candidateLimit = maxCandidates - removedFileIds.size,
                    protectDeletion = true,
                )
                // Status flags such as sweepComplete and reconciliationLimited come from the
                // crawler result; only the id sets and deferredRetry are merged.
                crawlerCleanup.copy(
                    deleted = explicitCleanup.deleted + crawlerCleanup.deleted,
                    referenced = explicitCleanup.referenced + crawlerCleanup.referenced,
                    retained = explicitCleanup.retained + crawlerCleanup.retained,
                    deferredRetry = crawlerCleanup.deferredRetry || explicitCleanup.deferredRetry,
                )
            }
        } finally {
            transfers.unlock(acquired)
        }
    }

    /**
     * Each call either enumerates a new slice into pending or, while pending is non-null,
     * processes the next batch from it.
     */
    private suspend fun reconcileLocked(
        protectedFileIds: Set<String>,
        examinedLimit: Int,
        candidateLimit: Int,
        protectDeletion: Boolean,
    ): MediaDraftCleanup {
        check(!reconciliationClosed) { "Media reconciliation owner is closed" }
        if (pending == null) {
            val candidates = LinkedHashSet<String>()
            try {
                if (stream == null && !streamEnded) {
                    // A missing or symlinked root ends the sweep at once without opening a stream.
                    if (!root.exists() || Files.isSymbolicLink(root.toPath())) {
                        return MediaDraftCleanup(sweepComplete = true)
                    }
                    stream = Files.newDirectoryStream(root.toPath())
                    iterator = stream!!.iterator()
                }
                var examined = 0
                val entries = iterator
                while (entries != null &&
                    examined < examinedLimit &&
                    candidates.size < candidateLimit &&
                    entries.hasNext()
                ) {
                    currentCoroutineContext().ensureActive()
                    val path = entries.next()
                    examined++
                    val fileId = path.fileName.toString()
                    // Pinned or protected ids are skipped before the filesystem checks, so they
                    // never enter pending.
                    if (
                        ID.matches(fileId) &&
                        fileId !in protectedFileIds &&
                        !cacheAccess.isPublicationPinned(fileId)
                    ) {
                        // Accepts only real directories whose canonical parent is root, so links
                        // cannot lead the sweep outside the cache.
                        if (
                            Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) &&
                            !Files.isSymbolicLink(path) &&
                            path.toFile().canonicalFile.parentFile == root.canonicalFile
                        ) {
                            candidates.add(fileId)
                        }
                    }
                }
                // iterator is null when streamEnded was already set, such as after a failed
                // enumeration, and that is also treated as the end of the stream.
                if (entries == null || !entries.hasNext()) {
                    closeStream()
                    streamEnded = true
                }
                pending = candidates
            } catch (cancelled: CancellationException) {
                // Keeps the candidates collected before cancellation and leaves the stream open,
                // so the next call resumes without rereading entries.
                pending = candidates
                throw cancelled
            } catch (_: Exception) {
                // An enumeration error ends this sweep early but marks it dirty, so its eventual
                // completion reports deferredRetry.
                pending = candidates
                closeStream()
                streamEnded = true
                dirtySweep = true
                return MediaDraftCleanup(
                    retained = candidates,
                    referenceQueryFailed = true,
                    reconciliationLimited = true,
                )
            }
        }
        val selected = requireNotNull(pending)
        // With 40 pending ids and a limit of 32, this turn handles 32, keeps 8, and returns
        // reconciliationLimited.
        val batch = selected.take(candidateLimit).toSet()
        // Protection and pins are checked again, because they may have changed since collection;
        // such ids leave pending without being retried this sweep.
        val candidates = (batch - protectedFileIds)
            .filterNot { cacheAccess.isPublicationPinned(it) }
            .toSet()
        val cleanup = cleanupLocked(candidates, protectDeletion)
        // Pending stays unchanged on a query failure, so the same batch is tried on the next turn.
        if (cleanup.referenceQueryFailed) {
            return cleanup.copy(reconciliationLimited = true)
        }
        // A cancellation here keeps the batch in pending. Running it again is harmless, because a
        // missing directory counts as deleted.
        currentCoroutineContext().ensureActive()
        if (cleanup.deferredRetry) dirtySweep = true
        val remaining = selected - batch
        pending = remaining.ifEmpty { null }
        if (pending != null) {
            return cleanup.copy(reconciliationLimited = true)
        }
        if (!streamEnded) {
            return cleanup.copy(reconciliationLimited = true)
        }

        // A completed sweep reports any retry recorded during it, then clears the flags so the
        // next call opens a new stream.
        val retry = dirtySweep
        dirtySweep = false
        streamEnded = false
        return cleanup.copy(
            sweepComplete = true,
            deferredRetry = retry,
        )
    }

    /**
     * NonCancellable lets the stream close even when the caller is already cancelled; only
     * sweepLock is taken, not transfers.
     */
    suspend fun closeReconciliation() = withContext(NonCancellable + ioDispatcher) {
        sweepLock.withLock {
            reconciliationClosed = true
            closeStream()
            pending = null
            dirtySweep = false
        }
    }

    /**
     * The fields are cleared even if close throws, and that exception still propagates.
     */
    private fun closeStream() {
        try {
            stream?.close()
        } finally {
            stream = null
            iterator = null
        }
    }

    internal suspend fun discardUnpublished(fileId: String): Boolean = withContext(ioDispatcher) {
        require(ID.matches(fileId))
        transfers.withLock {
            discardUnpublishedWhileTransferLocked(fileId)
        }
    }

    /**
     * Takes no lock itself; the suspending discardUnpublished takes transfers before calling it.
     * The retry hint is dropped.
     */
    internal fun discardUnpublishedWhileTransferLocked(fileId: String): Boolean {
        require(ID.matches(fileId))
        return deleteCanonicalChunkDirectory(fileId)
    }

    private fun deleteCanonicalChunkDirectory(fileId: String): Boolean =
        removeCanonicalChunkDirectory(fileId).deleted

    /**
     * Deletes root/fileId only when it holds nothing but chunk files; any other content leaves it
     * in place without a retry.
     */
    private fun removeCanonicalChunkDirectory(fileId: String): DirectoryRemoval {
        return try {
            val directory = File(root, fileId)
            if (Files.isSymbolicLink(directory.toPath())) return DirectoryRemoval(deleted = false)
            // A directory that is already gone counts as deleted, which makes a repeated removal
            // succeed.
            if (!directory.exists()) return DirectoryRemoval(deleted = true)
            if (
                !directory.isDirectory ||
                directory.canonicalFile.parentFile != root.canonicalFile
            ) {
                return DirectoryRemoval(deleted = false)
            }
            val children = directory.listFiles()
            // listFiles returns null on an I/O error, which is reported as retryable.
            if (children == null) return DirectoryRemoval(deleted = false, retry = true)
            // Chunk names allow indexes 0 to 255 with two suffixes, at most 512 files: "7.part"
            // passes, while "300.bin" and "07.bin" are refused.
            if (children.size > 512 || !children.all { child ->
                    val match = CHUNK.matchEntire(child.name)
                    !child.isDirectory &&
                        !Files.isSymbolicLink(child.toPath()) &&
                        child.canonicalFile.parentFile == directory.canonicalFile &&
                        match != null &&
                        match.groupValues[1].toInt() in 0 until 256
                }
            ) {
                // Anything other than canonical chunk files leaves the directory untouched.
                return DirectoryRemoval(deleted = false)
            }
            // Every child is attempted before success is judged.
            val deleted = children.map(File::delete).all { it } && directory.delete()
            // The directory itself is deleted only if every child was, and any failure asks for a
            // retry.
            DirectoryRemoval(deleted = deleted, retry = !deleted)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            DirectoryRemoval(deleted = false, retry = true)
        }
    }

    private data class DirectoryRemoval(
        val deleted: Boolean,
        val retry: Boolean = false,
    )

    private companion object {
        /**
         * Cache ids are exactly 32 lowercase hex characters; uppercase letters and other lengths
         * are rejected.
         */
        val ID = Regex("[0-9a-f]{32}")
        /**
         * No leading zeros are allowed, and the index range is checked separately in
         * removeCanonicalChunkDirectory.
         */
        val CHUNK = Regex("(0|[1-9][0-9]{0,2})\\.(?:bin|part)")
    }
}
