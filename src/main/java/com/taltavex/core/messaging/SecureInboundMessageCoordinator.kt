/*
 * Pulls pending encrypted messages from the server in bounded pages, stores each one locally
 * through an atomic store, and then acknowledges it on the server. Each sync call runs under a
 * mutex. It first claims or reloads a traversal checkpoint tied to a random owner id for this
 * instance. It then loops: fetch a page, check its shape and cursor, recheck ownership, process
 * each envelope, and advance the checkpoint by compare-and-set. Once the store shows that this
 * instance no longer owns the traversal, every later sync stops with an ownership-changed code.
 */
package com.taltavex.core.messaging

import com.taltavex.core.network.IncomingCiphertextApi
import com.taltavex.core.network.IncomingCiphertextEnvelope
import com.taltavex.core.network.IncomingCiphertextPage
import com.taltavex.core.network.IncomingCiphertextTraversalCheckpoint
import com.taltavex.core.network.IncomingCiphertextTraversalStore
import com.taltavex.core.network.InMemoryIncomingCiphertextTraversalStore
import com.taltavex.core.network.InvalidIncomingCiphertextException
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.UnavailableIncomingCiphertext
import com.taltavex.core.protocol.MessageDecryptionResult
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield

private const val DEFAULT_INBOUND_BATCH = 100
private const val MAX_INBOUND_BATCH = 500
/**
 * Caps the pages per sync. With paging, 4 pages of at most 100 items cover 400. Without paging, a
 * sync fetches at most 4 × 16 = 64 items, even with a limit of 500.
 */
private const val MAX_INBOUND_PAGES = 4
private const val MAX_PENDING_CIPHERTEXT_PAGE_LIMIT = 100
private const val LEGACY_PENDING_CIPHERTEXT_LIMIT = 16
/**
 * These codes are returned as the FetchFailed code when the traversal checkpoint cannot be used or
 * advanced.
 */
private const val INBOUND_TRAVERSAL_OWNERSHIP_CHANGED = "INBOUND_TRAVERSAL_OWNERSHIP_CHANGED"
private const val INBOUND_TRAVERSAL_UNAVAILABLE = "INBOUND_TRAVERSAL_UNAVAILABLE"
private const val INBOUND_TRAVERSAL_SAVE_FAILED = "INBOUND_TRAVERSAL_SAVE_FAILED"

class SecureInboundMessageCoordinator(
    private val api: IncomingCiphertextApi,
    private val localStore: AtomicIncomingMessageStore,
    private val traversalStore: IncomingCiphertextTraversalStore =
        InMemoryIncomingCiphertextTraversalStore(),
) {
    /**
     * Serialises whole sync runs, so the mutable fields below are only read or written by one run
     * at a time.
     */
    private val syncMutex = Mutex()
    /**
     * Null until the first successful claim; that null is what makes loadCheckpoint claim instead
     * of calling loadOwned.
     */
    private var checkpoint: IncomingCiphertextTraversalCheckpoint? = null
    /**
     * Mirrors the cursor of the last loaded or saved checkpoint and is sent with the next fetch.
     */
    private var cursor: String? = null
    /**
     * Starts false, so the first page of a sync asks for at most 16 items. It is then taken from
     * each saved page and reset to false by fetchFailure.
     */
    private var pagingSupported = false
    /**
     * Once set, loadCheckpoint returns the ownership-changed code without touching the store, so
     * this instance never syncs again.
     */
    private var traversalRetired = false
    private val traversalOwner: String = UUID.randomUUID().toString()

    suspend fun sync(limit: Int = DEFAULT_INBOUND_BATCH): InboundBatchResult = syncMutex.withLock {
        require(limit in 1..MAX_INBOUND_BATCH) { "Inbound batch limit must be 1-500" }

        // A non-null stop code here means nothing was fetched, so a bare FetchFailed is returned.
        loadCheckpoint()?.let { stopCode ->
            return@withLock InboundBatchResult.FetchFailed(stopCode, null)
        }
        val requestedLimit = limit
        var remaining = requestedLimit
        var pages = 0
        val results = mutableListOf<InboundEnvelopeResult>()
        val unavailable = mutableListOf<UnavailableIncomingCiphertext>()
        var hasMore = false

        while (pages < MAX_INBOUND_PAGES) {
            // For example, with limit 100 and remaining 100, this gives 100 when paging is
            // supported and 16 when it is not.
            val pageLimit = remaining.coerceAtMost(
                if (pagingSupported) {
                    MAX_PENDING_CIPHERTEXT_PAGE_LIMIT
                } else {
                    LEGACY_PENDING_CIPHERTEXT_LIMIT
                },
            )
            val page = when (
                val fetched = safeFetchPage(
                    cursor = cursor,
                    limit = pageLimit,
                )
            ) {
                is NetworkResult.Failure -> return@withLock fetchFailure(
                    failure = fetched,
                    results = results,
                    unavailable = unavailable,
                )
                is NetworkResult.Success -> fetched.value
            }
            val pageItemCount = page.messages.size + page.unavailable.size
            // A non-null next cursor must come with at least one item and must differ from the
            // current cursor; otherwise the loop could refetch the same position forever.
            val pageCursorValid = page.nextCursor == null || (
                pageItemCount != 0 && page.nextCursor != cursor
            )
            // The page is rejected if it holds more items than asked for, or if a non-paging page
            // still reports a cursor or unavailable items, or if its cursor is invalid.
            if (
                pageItemCount > pageLimit ||
                (!page.pagingSupported && (page.nextCursor != null || page.unavailable.isNotEmpty())) ||
                !pageCursorValid
            ) {
                return@withLock fetchFailure(
                    failure = NetworkResult.Failure("MALFORMED_PENDING_CIPHERTEXT_PAGE"),
                    results = results,
                    unavailable = unavailable,
                )
            }
            // Ownership is rechecked after the fetch and before any envelope is committed or
            // acknowledged, comparing the stored checkpoint with the one held in memory.
            checkCurrentOwnership()?.let { stopCode ->
                return@withLock fetchFailure(
                    failure = NetworkResult.Failure(stopCode),
                    results = results,
                    unavailable = unavailable,
                )
            }
            // Marks where this page's results begin, so the non-paging hasMore check looks only at
            // this page.
            val pageResultStart = results.size

            page.messages.forEach { envelope -> results += process(envelope) }
            unavailable += page.unavailable
            // Since pageItemCount never exceeds pageLimit, which never exceeds remaining,
            // remaining cannot go below zero.
            remaining -= pageItemCount
            pages += 1

            // The checkpoint advances only after every envelope on the page has been processed. If
            // the save fails, the results gathered so far are still returned with the failure.
            saveCheckpoint(page.nextCursor)?.let { stopCode ->
                return@withLock fetchFailure(
                    failure = NetworkResult.Failure(stopCode),
                    results = results,
                    unavailable = unavailable,
                )
            }
            // The page's paging flag is taken only after its checkpoint was saved.
            pagingSupported = page.pagingSupported
            // Without server paging, a full page that was entirely acknowledged suggests more is pending.
            hasMore = if (pagingSupported) {
                cursor != null
            } else {
                pageItemCount == pageLimit &&
                    pageItemCount > 0 &&
                    results
                        .subList(pageResultStart, results.size)
                        .all { it is InboundEnvelopeResult.Acknowledged }
            }
            if (!hasMore || remaining == 0) break
            // Lets other coroutines run between pages while the mutex is still held.
            yield()
        }

        InboundBatchResult.Processed(
            envelopes = results,
            unavailable = unavailable,
            hasMorePending = hasMore,
        )
    }

    /**
     * Turns any non-cancellation exception from the API into a NETWORK_IO failure. Cancellation is
     * rethrown so that coroutine cancellation still propagates.
     */
    private suspend fun safeFetchPage(
        cursor: String?,
        limit: Int,
    ): NetworkResult<IncomingCiphertextPage> = try {
        api.fetchPendingCiphertextPage(
            cursor = cursor,
            limit = limit,
        )
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        NetworkResult.Failure("NETWORK_IO")
    }

    private suspend fun fetchFailure(
        failure: NetworkResult.Failure,
        results: List<InboundEnvelopeResult>,
        unavailable: List<UnavailableIncomingCiphertext>,
    ): InboundBatchResult {
        // This makes the next sync start again with the 16-item page size.
        pagingSupported = false
        // For an invalid server cursor, the checkpoint is reset to a null cursor. If that save
        // fails, its stop code replaces the fetch code.
        val checkpointStopCode = if (
            failure.code == "INVALID_PENDING_MESSAGE_CURSOR"
        ) {
            saveCheckpoint(null)
        } else {
            null
        }
        val stop = InboundBatchResult.FetchFailed(
            code = checkpointStopCode ?: failure.code,
            requestId = failure.requestId,
        )
        // With partial progress, the failure is attached to a Processed result so that envelopes
        // already committed and acknowledged are still reported.
        return if (results.isEmpty() && unavailable.isEmpty()) {
            stop
        } else {
            InboundBatchResult.Processed(
                envelopes = results,
                unavailable = unavailable,
                hasMorePending = cursor != null,
                fetchFailure = stop,
            )
        }
    }

    /**
     * The first call claims the traversal and later calls reload it. A null from the store retires
     * the instance. The loaded checkpoint must be owned by this instance and must not have an
     * older revision. At an equal revision it must match the held checkpoint exactly, or the store
     * is treated as unavailable.
     */
    private suspend fun loadCheckpoint(): String? {
        if (traversalRetired) return INBOUND_TRAVERSAL_OWNERSHIP_CHANGED
        val previous = checkpoint
        val loaded = try {
            if (previous == null) traversalStore.claim(traversalOwner) else traversalStore.loadOwned(traversalOwner)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            return INBOUND_TRAVERSAL_UNAVAILABLE
        } ?: run {
            traversalRetired = true
            return INBOUND_TRAVERSAL_OWNERSHIP_CHANGED
        }
        try {
            check(loaded.ownerId == traversalOwner && (previous == null || loaded.revision >= previous.revision))
            val sameRevision = previous?.revision == loaded.revision
            if (sameRevision) {
                check(loaded == previous)
            }
            checkpoint = loaded
            cursor = loaded.cursor
            return null
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            return INBOUND_TRAVERSAL_UNAVAILABLE
        }
    }

    /**
     * A missing checkpoint retires the instance. A stored checkpoint that differs from the one in
     * memory stops the sync without retiring.
     */
    private suspend fun checkCurrentOwnership(): String? = try {
        val current = traversalStore.loadOwned(traversalOwner)
        when {
            current == null -> {
                traversalRetired = true
                INBOUND_TRAVERSAL_OWNERSHIP_CHANGED
            }
            current != checkpoint -> INBOUND_TRAVERSAL_UNAVAILABLE
            else -> null
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        INBOUND_TRAVERSAL_UNAVAILABLE
    }

    /**
     * Advances the stored checkpoint only if it still equals the one held in memory. The result
     * must belong to this owner, carry a higher revision and hold the requested cursor. Any failed
     * check, including a missing held checkpoint, returns the save-failed code.
     */
    private suspend fun saveCheckpoint(next: String?): String? {
        return try {
            val previous = checkNotNull(checkpoint)
            val saved = traversalStore.compareAndSet(previous, next)
            if (saved == null) {
                traversalRetired = true
                return INBOUND_TRAVERSAL_OWNERSHIP_CHANGED
            }
            check(
                saved.ownerId == traversalOwner &&
                    saved.revision > previous.revision &&
                    saved.cursor == next,
            )
            checkpoint = saved
            cursor = saved.cursor
            null
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            INBOUND_TRAVERSAL_SAVE_FAILED
        }
    }

    /**
     * Converts the envelope, skips decryption when a local copy already exists, and otherwise
     * decrypts and commits it. Only envelopes with a local copy reach acknowledge.
     */
    private suspend fun process(item: IncomingCiphertextEnvelope): InboundEnvelopeResult {
        val envelope = try {
            item.toEncryptedEnvelope()
        } catch (_: InvalidIncomingCiphertextException) {
            return securityRejected(item, "MALFORMED_CIPHERTEXT_ENVELOPE")
        } catch (_: IllegalArgumentException) {
            return securityRejected(item, "INVALID_CIPHERTEXT_ENVELOPE")
        }

        // If the lookup fails, the envelope is neither decrypted nor acknowledged, so it stays
        // pending on the server.
        val alreadyCommitted = try {
            localStore.contains(envelope)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            return InboundEnvelopeResult.LocalCommitFailed(
                serverEnvelopeId = item.serverEnvelopeId,
                messageId = item.messageId,
            )
        }
        if (alreadyCommitted) {
            return acknowledge(item, duplicateLocalCopy = true)
        }

        return when (val commit = localStore.decryptAndCommit(envelope)) {
            is IncomingMessageCommitResult.Committed -> acknowledge(
                item = item,
                duplicateLocalCopy = commit.duplicateLocalCopy,
            )
            IncomingMessageCommitResult.LocalCommitFailed -> InboundEnvelopeResult.LocalCommitFailed(
                serverEnvelopeId = item.serverEnvelopeId,
                messageId = item.messageId,
            )
            is IncomingMessageCommitResult.SecurityRejected -> {
                // The atomic store is expected to report only failures here, so a plaintext result
                // raises an error rather than being mapped to a code.
                val code = when (commit.decryption) {
                    MessageDecryptionResult.ReplayRejected -> "REPLAY_WITHOUT_LOCAL_COMMIT"
                    MessageDecryptionResult.IdentityChanged -> "IDENTITY_CHANGED"
                    MessageDecryptionResult.WrongRecipient -> "WRONG_RECIPIENT"
                    MessageDecryptionResult.UnsupportedProtocol -> "UNSUPPORTED_PROTOCOL"
                    is MessageDecryptionResult.MalformedCiphertext -> "MALFORMED_CIPHERTEXT"
                    is MessageDecryptionResult.Plaintext -> error(
                        "Atomic inbound store must not return plaintext",
                    )
                }
                // The sender is passed only here, because it is known only after a successful
                // conversion.
                securityRejected(
                    item = item,
                    code = code,
                    sender = envelope.sender,
                )
            }
        }
    }

    /**
     * A failed acknowledgement, or a receipt whose ids differ from the item's, yields
     * AcknowledgementPending with localCopyExists true, since this is only called after a local
     * copy exists.
     */
    private suspend fun acknowledge(
        item: IncomingCiphertextEnvelope,
        duplicateLocalCopy: Boolean,
    ): InboundEnvelopeResult {
        return when (val ack = api.acknowledgeCiphertext(item.serverEnvelopeId, item.messageId)) {
            is NetworkResult.Failure -> InboundEnvelopeResult.AcknowledgementPending(
                serverEnvelopeId = item.serverEnvelopeId,
                messageId = item.messageId,
                code = ack.code,
                localCopyExists = true,
            )
            is NetworkResult.Success -> {
                if (
                    ack.value.serverEnvelopeId == item.serverEnvelopeId &&
                    ack.value.messageId == item.messageId
                ) {
                    InboundEnvelopeResult.Acknowledged(
                        serverEnvelopeId = item.serverEnvelopeId,
                        messageId = item.messageId,
                        duplicateLocalCopy = duplicateLocalCopy,
                        receipt = ack.value,
                    )
                } else {
                    InboundEnvelopeResult.AcknowledgementPending(
                        serverEnvelopeId = item.serverEnvelopeId,
                        messageId = item.messageId,
                        code = "INVALID_ACK_RECEIPT",
                        localCopyExists = true,
                    )
                }
            }
        }
    }

    private fun securityRejected(
        item: IncomingCiphertextEnvelope,
        code: String,
        sender: MessagingDeviceAddress? = null,
    ): InboundEnvelopeResult.SecurityRejected = InboundEnvelopeResult.SecurityRejected(
        serverEnvelopeId = item.serverEnvelopeId,
        messageId = item.messageId,
        code = code,
        sender = sender,
    )
}
