/*
 * Encrypts media into a chunked on-disk cache under cacheRoot, moves those chunks through the file
 * transport, and hands attachment descriptors to the chat layer. Preparation reads a stream,
 * encrypts full-buffer chunks under a fresh random key into cacheRoot/<fileId>/<index>.bin, and
 * registers the result in publications with a pin from cacheAccess. The entry stays there until a
 * caller adopts the attachment, a send commits it, or it is discarded. Sending first asks the
 * repository whether the message was already committed; otherwise it either reserves, uploads and
 * completes through the transport, or delegates to groupAttachments for group conversations.
 * Downloads refill only the chunks that are missing or invalid. publications and
 * publicationsClosed are changed while the transfers mutex is held, and
 * retirePreparedPublicationsAfterDrain closes the owner so that later prepare and send calls fail
 * with MEDIA_OWNER_CLOSED.
 */
package com.taltavex.core.messaging

import com.taltavex.core.network.FileTransferException
import com.taltavex.core.network.OpaqueFileTransport
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext
import java.nio.file.LinkOption

/**
 * Every cache write and every publication change here goes through the transfers mutex, so a
 * caller that shares that mutex with other components serialises with them too. The closer
 * coroutines in closeInputOnCancellation run on inputCloseDispatcher, which by default is capped
 * at two parallel threads.
 */
class SecureAttachmentService(
    private val cacheRoot: File,
    private val transport: OpaqueFileTransport,
    private val repository: LocalChatRepository,
    private val sender: OutgoingTextSender,
    private val retryMessage: (suspend (String) -> OutgoingMessageResult?)? = null,
    private val operations: MediaOperationRunner = MediaOperationRunner.Direct,
    private val pendingDraftOwner: (() -> PendingMediaDraftStore?)? = null,
    private val transfers: Mutex = Mutex(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val inputCloseDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(2),
    private val cacheAccess: MediaCacheAccessFence = MediaCacheAccessFence(),
    private val groupAttachments: GroupAttachmentSender? = null,
) : HistoryTransferMediaSource {
    /**
     * Set to true only by retirePreparedPublicationsAfterDrain, while the lock is held, and never
     * reset. Once set, prepareInIo and sendInIo fail with MEDIA_OWNER_CLOSED.
     */
    private var publicationsClosed = false
    private val localDrafts = PendingMediaDraftStore()
    /**
     * The getter runs on every access. It uses the external owner's store when pendingDraftOwner
     * is set and returns non-null, and localDrafts otherwise, so belongsTo checks always compare
     * against the store that is current at call time.
     */
    private val drafts: PendingMediaDraftStore
        get() = pendingDraftOwner?.invoke() ?: localDrafts
    /**
     * The cleaner asks the repository which file ids are still referenced, so cached files of
     * committed messages are kept. referenceGuard is passed only when the repository also
     * implements MediaCacheReferenceGuard; otherwise it is null.
     */
    private val cleaner = MediaDraftCacheCleaner(
        root = cacheRoot,
        referencedFileIds = repository::referencedAttachmentFileIds,
        transfers = transfers,
        ioDispatcher = ioDispatcher,
        cacheAccess = cacheAccess,
        referenceGuard = repository as? MediaCacheReferenceGuard,
    )
    /**
     * Maps a fileId to its pin and prepared attachment. An entry lives from the start of
     * prepareInIo until adoption, a committed send, a discard or retirement. Removing an entry
     * must be paired with closing its pin, as releasePublication does.
     */
    private val publications = LinkedHashMap<String, OwnedPublication>()

    fun openDraftUi(conversationId: String): PendingMediaDraftStore.UiHandle =
        drafts.openUi(conversationId)

    suspend fun prepareDraft(
        handle: PendingMediaDraftStore.UiHandle,
        open: () -> MediaInput,
    ) {
        // A handle opened on a different draft store is rejected before any state changes.
        require(handle.belongsTo(drafts)) { "Media UI belongs to another runtime" }
        // A null claim means the handle would not start a preparation, so the call does nothing.
        val claim = handle.beginPreparation() ?: return
        try {
            // The adopt callback hands the prepared attachment to the handle. If it returns false,
            // check(adopt(...)) in prepareOperation throws, and the new cache directory is
            // discarded.
            prepareOperation(open) {
                handle.prepared(claim, it)
            }
        } catch (error: Throwable) {
            // Cancellation is reported as not failed, so the handle can tell an aborted
            // preparation from one that broke.
            handle.preparationFailed(claim, error !is CancellationException)
            throw error
        }
    }

    suspend fun sendDraft(
        handle: PendingMediaDraftStore.UiHandle,
        retention: MessageRetentionSelection? = null,
    ): OutgoingMessageResult? {
        require(handle.belongsTo(drafts)) { "Media UI belongs to another runtime" }
        // A null claim means no draft is ready to send, and null is returned without touching the
        // network.
        val claim = handle.beginSending() ?: return null
        // Once the runner admits the send, the operation itself reports completion.
        var admitted = false
        try {
            return operations.run {
                admitted = true
                try {
                    val result = sendInIo(
                        conversationId = handle.conversationId,
                        attachment = claim.attachment,
                        progress = {},
                        retention = retention,
                    )
                    // The arguments are claim, committed and failed, so a normal return is
                    // reported as committed and not failed.
                    handle.sendingFinished(claim, true, false)
                    result
                } catch (failure: Throwable) {
                    handle.sendingFinished(claim, false, failure !is CancellationException)
                    throw failure
                }
            }
        } catch (failure: Throwable) {
            if (!admitted) {
                handle.sendingFinished(claim, false, failure !is CancellationException)
            }
            throw failure
        }
    }

    suspend fun cleanupRemovedDrafts(): MediaDraftCleanup =
        operations.run {
            withContext(ioDispatcher) {
                // The store is captured once, so the ids returned by removedFileIds and the
                // acknowledgement go to the same store even if pendingDraftOwner changes in
                // between.
                val store = drafts
                // Only deleted and referenced ids are acknowledged. Retained ids stay in the store
                // and are offered again on the next cleanup.
                cleaner.cleanup(store.removedFileIds()).also { result ->
                    store.acknowledgeCleanup(result.deleted + result.referenced)
                }
            }
        }

    private suspend fun prepareOperation(
        open: () -> MediaInput,
        adopt: ((SecureAttachment) -> Boolean)?,
    ): SecureAttachment = operations.runPreparation {
        // Holds the prepared attachment only between prepareInIo returning and adopt succeeding.
        // If anything throws in that window, the catch block releases its publication and deletes
        // its chunks.
        var unpublished: SecureAttachment? = null
        var openedInput: CloseOnceInput? = null
        try {
            withContext(ioDispatcher) {
                // open() runs on the IO dispatcher because it may block. An unsupported mime is
                // rejected before the stream is wrapped, and the finally block below does not
                // close that stream, because openedInput is still null.
                val media = open()
                require(media.mime in SecureAttachment.MIME_TYPES) { "UNSUPPORTED_MEDIA_TYPE" }
                val input = CloseOnceInput(media.input)
                openedInput = input
                // A read blocked inside prepareInIo is not interrupted by coroutine cancellation.
                // Closing the stream from the closer coroutine is what unblocks it.
                closeInputOnCancellation(input) {
                    val prepared = prepareInIo(input, media.mime)
                    // Stays unpublished until the caller has taken ownership.
                    unpublished = prepared
                    // An adopt callback that returns false makes check throw
                    // IllegalStateException, which takes the catch path. The attachment is
                    // therefore discarded and not left published.
                    if (adopt != null) check(adopt(prepared))
                    unpublished = null
                    prepared
                }
            }
        } catch (failure: Throwable) {
            // NonCancellable lets the cleanup take the lock and delete files even when the failure
            // is a cancellation.
            withContext(NonCancellable + ioDispatcher) {
                unpublished?.let { uncommitted ->
                    transfers.withLock {
                        // releasePublication returns false if the entry is already gone or belongs
                        // to another object, for example after retirement. In that case the files
                        // are not deleted here.
                        if (releasePublication(uncommitted)) {
                            cleaner.discardUnpublishedWhileTransferLocked(uncommitted.fileId)
                        }
                    }
                }
            }
            throw failure
        } finally {
            val input = openedInput
            // The isClosed check skips streams that the closer coroutine or prepareInIo's callers
            // already closed. The close still runs under NonCancellable on the IO dispatcher.
            if (input != null && !input.isClosed) {
                withContext(NonCancellable + ioDispatcher) {
                    input.close()
                }
            }
        }
    }

    /**
     * Runs [block] and closes [input] if the calling scope is cancelled before
     * [block] has finished.
     */
    private suspend fun <T> closeInputOnCancellation(
        input: CloseOnceInput,
        block: suspend () -> T,
    ): T = coroutineScope {
        // Set before the closer is cancelled, so a block that has already finished never sees its
        // input closed afterwards.
        val finished = AtomicBoolean(false)
        var closeFailure: Throwable? = null
        // UNDISPATCHED start makes the closer reach awaitCancellation before block begins. A
        // cancellation that arrives at any point while block runs therefore triggers the close.
        val closer = launch(
            inputCloseDispatcher,
            start = CoroutineStart.UNDISPATCHED,
        ) {
            try {
                awaitCancellation()
            } finally {
                if (!finished.get()) {
                    try {
                        input.close()
                    } catch (actual: Throwable) {
                        closeFailure = actual
                    }
                }
            }
        }
        var primary: Throwable? = null
        try {
            // If the surrounding scope is cancelled, coroutineScope cancels the closer too. Its
            // finally block then closes the input while block may still be blocked in a read.
            block()
        } catch (actual: Throwable) {
            primary = actual
            throw actual
        } finally {
            finished.set(true)
            // Joining under NonCancellable guarantees that closeFailure has its final value before
            // it is read, even if the caller is being cancelled.
            withContext(NonCancellable) { closer.cancelAndJoin() }
            // A close failure is thrown on its own only when block itself did not fail. Otherwise
            // it is attached as suppressed to the primary error, unless it is the very same
            // throwable.
            closeFailure?.let { failure ->
                if (primary == null) throw failure
                if (primary !== failure) primary!!.addSuppressed(failure)
            }
        }
    }

    suspend fun prepare(
        input: InputStream,
        mime: String,
    ): SecureAttachment {
        // The stream is wrapped once, so the open lambda and this finally block share one
        // close-once instance. A close from either side makes the other a no-op.
        val closeOnce = CloseOnceInput(input)
        try {
            // adopt is null, so the attachment stays in publications until a send commits it, a
            // discard releases it or the owner is retired.
            return requireNotNull(prepareOperation({ MediaInput(closeOnce, mime) }, null))
        } finally {
            // This covers the case where prepareOperation failed before opening the input, for
            // example when the runner refused the operation, so the caller's stream is still
            // closed.
            if (!closeOnce.isClosed) {
                withContext(NonCancellable + ioDispatcher) {
                    closeOnce.close()
                }
            }
        }
    }

    private suspend fun prepareInIo(
        input: InputStream,
        mime: String,
    ): SecureAttachment = transfers.withLock {
        // Runs under the transfers lock, so retirement cannot happen while chunks are being
        // written, and the closed flag read here is current.
        check(!publicationsClosed) { "MEDIA_OWNER_CLOSED" }
        require(mime in SecureAttachment.MIME_TYPES) { "UNSUPPORTED_MEDIA_TYPE" }
        // The cache is walked only once. After that, cacheBytes is increased by each written chunk
        // and passed as knownCacheBytes, so the directory is not rescanned per chunk.
        var cacheBytes = ensureCacheBudget(0)
        // 16 random bytes become 32 lowercase hex characters. The mask turns a negative byte such
        // as -1 into 255, which becomes "ff".
        val fileId = SecureAttachment.randomBytes(16)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        check(fileId !in publications)
        // The pin and the map entry are created before any file exists, so a concurrent cleaner
        // sees the id as owned while it is being written.
        val publication = OwnedPublication(cacheAccess.pinPublication(fileId))
        publications[fileId] = publication
        val key = SecureAttachment.randomBytes(32)
        val directory = File(cacheRoot, fileId)
        var size = 0L
        var chunk = 0
        var directoryCreated = false
        val buffer = ByteArray(262144)
        try {
            try {
                directoryCreated = directory.mkdirs()
                check(directoryCreated) { "MEDIA_CACHE_UNAVAILABLE" }
                // The inner loop fills the whole 262144-byte buffer before encrypting. Every chunk
                // except the last is therefore exactly full, which is what the size formulas used
                // by readers and downloaders rely on.
                while (true) {
                    currentCoroutineContext().ensureActive()
                    var used = 0
                    while (used < buffer.size) {
                        val read = input.read(buffer, used, buffer.size - used)
                        if (read < 0) break
                        if (read != 0) {
                            used += read
                            continue
                        }
                        // A zero-byte read is not EOF; fall back to a single-byte read.
                        val next = input.read()
                        if (next < 0) break
                        buffer[used] = next.toByte()
                        used += 1
                    }
                    if (used == 0) break
                    size += used
                    // The total is checked after each chunk is added and before that chunk is
                    // written. An input of 67108865 bytes fails on its last chunk, and the catch
                    // block then discards the directory.
                    require(size <= 67108864L) { "MEDIA_TOO_LARGE" }
                    // Only the filled part is encrypted. Both the copy and the reusable buffer are
                    // zeroed whether or not encryption succeeds.
                    val plaintext = buffer.copyOf(used)
                    val ciphertext = try {
                        SecureAttachment.crypt(
                            Cipher.ENCRYPT_MODE,
                            key,
                            fileId,
                            mime,
                            chunk,
                            plaintext,
                        )
                    } finally {
                        plaintext.fill(0)
                        buffer.fill(0)
                    }
                    // The budget check sees the exact ciphertext size of the next chunk together
                    // with the running total, so the cache limit is enforced before the write and
                    // not after it.
                    ensureCacheBudget(
                        additionalBytes = ciphertext.size.toLong(),
                        knownCacheBytes = cacheBytes,
                    )
                    // The post-increment numbers chunk files 0, 1, 2 in order and advances the
                    // chunk counter that is also passed into crypt.
                    writeChunk(directory, chunk++, ciphertext)
                    cacheBytes += ciphertext.size
                }
                // Zero-length input is rejected only after the loop, so the created directory is
                // still removed by the catch block.
                require(size > 0L) { "EMPTY_MEDIA" }
                val prepared = SecureAttachment(fileId, mime, size, key)
                // Storing the exact object lets releasePublication's identity check tie later
                // releases to this attachment only.
                publication.attachment = prepared
                prepared
            } catch (failure: Throwable) {
                // The entry and pin are dropped on every failure. The directory is deleted only if
                // this call created it, which keeps a directory it does not own from being
                // removed.
                publications.remove(fileId)
                publication.pin.close()
                if (directoryCreated) {
                    cleaner.discardUnpublishedWhileTransferLocked(fileId)
                }
                throw failure
            }
        } finally {
            // The local key array and the buffer are zeroed on every exit, including exceptions
            // thrown before the inner finally.
            key.fill(0)
            buffer.fill(0)
        }
    }

    suspend fun send(
        conversationId: String,
        attachment: SecureAttachment,
        progress: (Float) -> Unit,
    ): OutgoingMessageResult =
        operations.run {
            withContext(ioDispatcher) {
                sendInIo(
                conversationId = conversationId,
                attachment = attachment,
                progress = progress,
            )
            }
        }

    /**
     * A non-null result means the repository already holds an outgoing message for this
     * attachment. Without retention it is matched by its encoded text; with retention it is
     * matched as an ephemeral attachment.
     */
    private suspend fun committedAttachment(
        conversationId: String,
        attachment: SecureAttachment,
        retention: MessageRetentionSelection?,
    ): LocalChatMessage? = if (retention == null) {
        repository.outgoingMessageWithText(
            conversationId,
            attachment.encodeForE2ee(),
        )
    } else {
        repository.outgoingEphemeralAttachment(
            conversationId,
            attachment,
        )
    }

    private suspend fun sendInIo(
        conversationId: String,
        attachment: SecureAttachment,
        progress: (Float) -> Unit,
        retention: MessageRetentionSelection? = null,
    ): OutgoingMessageResult = withContext(ioDispatcher) { transfers.withLock {
        // The whole send, including the network round trips, holds the transfers lock. Prepares,
        // downloads and other sends wait until it finishes.
        check(!publicationsClosed) { "MEDIA_OWNER_CLOSED" }
        try {
            val conversation = repository.conversations.value
                .firstOrNull { it.conversationId == conversationId }
                ?: throw FileTransferException("UNKNOWN_CONVERSATION")
            // A conversation whose key changed must be re-verified before any media is sent to it.
            if (conversation.verificationState == ChatVerificationState.KEY_CHANGED) {
                throw FileTransferException("RECIPIENT_VERIFICATION_REQUIRED")
            }
            // This lookup makes a repeated send idempotent. An attachment that is already
            // committed is not uploaded again; only its message status is reported or retried.
            val existing = committedAttachment(
                conversationId = conversationId,
                attachment = attachment,
                retention = retention,
            )
            // For an existing ephemeral message, the send goes through EphemeralAttachmentSender
            // again. A sender that lacks it fails with EPHEMERAL_UNAVAILABLE.
            if (existing != null && retention != null) {
                val ephemeral = sender as? EphemeralAttachmentSender
                    ?: error("EPHEMERAL_UNAVAILABLE")
                ephemeral.sendEphemeralAttachment(conversationId, attachment, retention)
            } else if (existing != null) {
                // Accepted, delivered and read all map to ServerAccepted with a device count of 1.
                // FAILED_PERMANENT maps to DELIVERY_REJECTED, and any other status asks
                // retryMessage, falling back to RetryPending when retryMessage is absent or
                // returns null.
                when (existing.status) {
                    ChatMessageStatus.SERVER_ACCEPTED,
                    ChatMessageStatus.DELIVERED,
                    ChatMessageStatus.READ -> OutgoingMessageResult.ServerAccepted(
                    messageId = existing.id,
                    recipientDeviceCount = 1,
                )
                    ChatMessageStatus.FAILED_PERMANENT -> OutgoingMessageResult.PermanentFailure(
                        messageId = existing.id,
                        code = "DELIVERY_REJECTED",
                    )
                    else -> retryMessage?.invoke(existing.id)
                        ?: OutgoingMessageResult.RetryPending(existing.id, "DELIVERY_RETRY_PENDING")
                }
            } else if (conversation.kind == ConversationKind.GROUP) {
                // Group sends support neither retention nor a missing group sender. Both are
                // rejected before any chunk is touched.
                require(retention == null) { "GROUP_DISAPPEARING_MESSAGES_UNAVAILABLE" }
                val sender = groupAttachments
                    ?: throw FileTransferException("GROUP_MEDIA_UNAVAILABLE")
                // The group sender gets two callbacks: one produces a chunk re-encrypted for a
                // derived descriptor, and one deletes a derived cache directory. Both run while
                // this call still holds the transfers lock.
                sender.sendGroupAttachment(
                    conversationId,
                    attachment,
                    { derived, chunk ->
                        groupCiphertextChunk(attachment, derived, chunk)
                    },
                    { fileId ->
                        cleaner.discardUnpublishedWhileTransferLocked(fileId)
                        Unit
                    },
                    progress,
                )
            } else {
                // Direct sends reserve, upload every chunk and complete in that order, each step
                // retried only for transient network codes.
                retryNetwork {
                    reserveUploadSlot(attachment, conversation)
                }
                val transferDir = File(cacheRoot, attachment.fileId)
                repeat(attachment.chunkCount) { index ->
                    currentCoroutineContext().ensureActive()
                    val file = File(transferDir, "$index.bin")
                    val ciphertextSize = file.length()
                    // A valid chunk file is between 29 and 262172 bytes, that is, 1 to 262144
                    // plaintext bytes plus 28. Anything outside that range means the cache is
                    // missing or damaged.
                    require(ciphertextSize in 29L until 262173L) {
                        "MEDIA_CACHE_MISSING"
                    }
                    val ciphertext = file.readBytes()
                    // Each cached chunk is authenticated before upload.
                    attachment.decrypt(index, ciphertext).fill(0)
                    retryNetwork { uploadChunk(
                        attachment,
                        index,
                        ciphertext,
                    ) }
                    // With 4 chunks, progress reports 0.25, 0.5, 0.75 and 1.0 after each
                    // successful upload.
                    progress((index + 1) / attachment.chunkCount.toFloat())
                }
                retryNetwork {
                    completeUpload(attachment)
                }
                if (retention == null) {
                    // The message text carrying the encoded attachment is sent only after
                    // completeUpload has succeeded, so recipients never get a reference to an
                    // incomplete upload.
                    sender.sendText(conversationId, attachment.encodeForE2ee())
                } else {
                    val ephemeral = sender as? EphemeralAttachmentSender
                        ?: error("EPHEMERAL_UNAVAILABLE")
                    ephemeral.sendEphemeralAttachment(
                        conversationId,
                        attachment,
                        retention,
                    )
                }
            }
        } finally {
            // The release applies only when this exact object still owns its publication. The
            // commit is re-checked under NonCancellable, so a send that fails before a message
            // exists keeps its publication and chunks for a retry.
            if (publications[attachment.fileId]?.attachment === attachment) {
                val committed = withContext(NonCancellable) {
                    committedAttachment(
                        conversationId = conversationId,
                        attachment = attachment,
                        retention = retention,
                    ) != null
                }
                if (committed) {
                    releasePublication(attachment)
                }
            }
        }
    } }

    private fun groupCiphertextChunk(
        source: SecureAttachment,
        target: SecureAttachment,
        index: Int,
    ): ByteArray {
        // A derived descriptor must have the same mime and plaintext size as its source, so both
        // have the same chunk layout and the index is valid for both.
        require(
            source.mimeType == target.mimeType &&
                source.size == target.size &&
                index in 0 until source.chunkCount,
        )
        // The cache root must be a real directory and not a symbolic link before any child path is
        // trusted.
        check(cacheRoot.isDirectory && !Files.isSymbolicLink(cacheRoot.toPath())) {
            "MEDIA_CACHE_UNAVAILABLE"
        }
        // The helper accepts only a direct, non-link child of cacheRoot, so a fileId containing
        // path separators or ".." cannot escape the cache.
        fun directory(id: String): File {
            val candidate = File(cacheRoot, id)
            require(
                !Files.isSymbolicLink(candidate.toPath()) &&
                    candidate.canonicalFile.parentFile == cacheRoot.canonicalFile,
            ) {
                "MEDIA_CACHE_UNAVAILABLE"
            }
            return candidate
        }
        fun read(current: File, descriptor: SecureAttachment): ByteArray {
            val file = File(current, "$index.bin")
            // For a 600000-byte attachment and index 2, the stored size is 600000 - 524288 = 75712
            // plus 28, giving 75740 bytes.
            val stored = minOf(262144L, descriptor.size - index * 262144L) + 28L
            require(
                file.isFile &&
                    !Files.isSymbolicLink(file.toPath()) &&
                    file.canonicalFile.parentFile == current.canonicalFile &&
                    file.length() == stored,
            ) {
                "MEDIA_CACHE_MISSING"
            }
            val ciphertext = file.readBytes()
            return try {
                // Decryption only authenticates the chunk. The plaintext is wiped and the
                // ciphertext itself is returned.
                descriptor.decrypt(index, ciphertext).fill(0)
                ciphertext
            } catch (failure: Throwable) {
                ciphertext.fill(0)
                throw failure
            }
        }
        val targetDirectory = directory(target.fileId)
        // A chunk is derived only when the target is a different file and its chunk is not cached
        // yet. Otherwise the existing target chunk is read and authenticated by the read helper.
        if (target.fileId != source.fileId && !File(targetDirectory, "$index.bin").exists()) {
            val ciphertext = read(directory(source.fileId), source)
            val plaintext = try {
                source.decrypt(index, ciphertext)
            } finally {
                ciphertext.fill(0)
            }
            val derived = try {
                // The source plaintext is re-encrypted under the target's key, file id, mime and
                // the same index, so the result decrypts as that target chunk.
                target.usePrivateKey { key ->
                    SecureAttachment.crypt(
                        Cipher.ENCRYPT_MODE,
                        key,
                        target.fileId,
                        target.mimeType,
                        index,
                        plaintext,
                    )
                }
            } catch (failure: Throwable) {
                plaintext.fill(0)
                throw failure
            }
            plaintext.fill(0)
            try {
                // The cache budget is measured by walking the cache, because no running total
                // exists here.
                ensureCacheBudget(derived.size.toLong())
                if (!targetDirectory.isDirectory) {
                    // mkdir creates only the final level. This works because cacheRoot was already
                    // checked to be a directory.
                    check(targetDirectory.mkdir()) { "MEDIA_CACHE_UNAVAILABLE" }
                }
                writeChunk(targetDirectory, index, derived)
                return derived
            } catch (failure: Throwable) {
                derived.fill(0)
                throw failure
            }
        }
        return read(targetDirectory, target)
    }

    suspend fun download(attachment: SecureAttachment, progress: (Float) -> Unit) {
        operations.run {
            withContext(ioDispatcher) { downloadInIo(attachment, progress) }
        }
    }

    /**
     * The lock and the full authentication pass run before any chunk is returned. The whole
     * attachment is then read into memory as one list.
     */
    override suspend fun readCiphertextChunks(attachment: SecureAttachment): List<ByteArray> =
        operations.run {
            withContext(ioDispatcher) {
                transfers.withLock {
                    check(fullyAuthenticatedCache(attachment)) { "MEDIA_CACHE_MISSING" }
                    val directory = File(cacheRoot, attachment.fileId)
                    List(attachment.chunkCount) { index ->
                        File(directory, "$index.bin").readBytes()
                    }
                }
            }
        }

    private suspend fun fullyAuthenticatedCache(attachment: SecureAttachment): Boolean {
        try {
            val directory = File(cacheRoot, attachment.fileId)
            // The cache is rejected when the root or the attachment directory is a link, or when
            // the directory does not resolve directly under cacheRoot.
            if (
                !directory.isDirectory ||
                Files.isSymbolicLink(cacheRoot.toPath()) ||
                Files.isSymbolicLink(directory.toPath()) ||
                directory.canonicalFile.parentFile != cacheRoot.canonicalFile
            ) return false
            repeat(attachment.chunkCount) { index ->
                currentCoroutineContext().ensureActive()
                val file = File(directory, "$index.bin")
                val expectedCiphertextSize =
                    minOf(262144L, attachment.size - index * 262144L) + 28L
                if (
                    !file.isFile ||
                    file.length() != expectedCiphertextSize ||
                    Files.isSymbolicLink(file.toPath()) ||
                    file.canonicalFile.parentFile != directory.canonicalFile
                ) return false
                val ciphertext = file.readBytes()
                // The length is checked again after reading, in case the file changed between the
                // length check and the read.
                if (ciphertext.size.toLong() != expectedCiphertextSize) return false
                attachment.decrypt(index, ciphertext).fill(0)
            }
            currentCoroutineContext().ensureActive()
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            return false
        }
        return true
    }

    private suspend fun downloadInIo(attachment: SecureAttachment, progress: (Float) -> Unit) {
        withContext(ioDispatcher) {
            transfers.withLock {
                // The write fence for this fileId is held while chunks are replaced, in addition
                // to the transfers lock.
                cacheAccess.withWrite(attachment.fileId) {
                    // A fully valid cache skips the network and reports completion at once.
                    if (fullyAuthenticatedCache(attachment)) {
                        progress(1f)
                        return@withWrite
                    }
                    val directory = File(cacheRoot, attachment.fileId).apply { mkdirs() }
                    repeat(attachment.chunkCount) { index ->
                        currentCoroutineContext().ensureActive()
                        val file = File(directory, "$index.bin")
                        val expectedCiphertextSize =
                            minOf(262144L, attachment.size - index * 262144L) + 28L
                        // In this loop an existing chunk is reused based on its size and placement
                        // alone, without decrypting it again.
                        if (
                            file.isFile &&
                            file.length() == expectedCiphertextSize &&
                            !Files.isSymbolicLink(file.toPath()) &&
                            file.canonicalFile.parentFile == directory.canonicalFile
                        ) {
                            progress((index + 1) / attachment.chunkCount.toFloat())
                            return@repeat
                        }
                        // The old file is removed before fetching, so a bad chunk does not survive
                        // a failed download as if it were valid.
                        file.delete()
                        val ciphertext = retryNetwork {
                            transport.getChunk(attachment.fileId, index)
                        }
                        try {
                            // The fetched ciphertext is authenticated before the budget check and
                            // the write, so data that fails to decrypt is never stored.
                            attachment.decrypt(index, ciphertext).fill(0)
                            ensureCacheBudget(additionalBytes = ciphertext.size.toLong())
                            writeChunk(directory, index, ciphertext)
                        } finally {
                            // The downloaded array is zeroed after the write; the file keeps its
                            // own copy.
                            ciphertext.fill(0)
                        }
                        progress((index + 1) / attachment.chunkCount.toFloat())
                    }
                }
            }
        }
    }

    /**
     * Builds a reader over the attachment's cache directory without checking that directory or
     * taking any lock.
     */
    fun openReader(attachment: SecureAttachment): CachedAttachmentReader =
        CachedAttachmentReader(
            attachment = attachment,
            directory = File(cacheRoot, attachment.fileId),
        )

    /**
     * Returns a reader lease for a cached attachment; a lease created before a
     * failure is closed again.
     */
    suspend fun acquireEphemeralReaderLease(
        attachment: SecureAttachment,
    ): EphemeralCachedMediaLease {
        // The ref lets the catch block close a lease that was created inside the runner even when
        // the failure comes afterwards, for example a cancellation while the runner returns.
        val unpublished = Ref.ObjectRef<EphemeralCachedMediaLease?>()
        try {
            val lease = operations.run {
                withContext(ioDispatcher) {
                    checkNotNull(acquireEphemeralLease(attachment, unpublished)) { "MEDIA_CACHE_MISSING" }
                }
            }
            // The ref is cleared before returning, so a lease that was handed out is never closed
            // by this method.
            unpublished.element = null
            return lease
        } catch (failure: Throwable) {
            withContext(NonCancellable + ioDispatcher) {
                unpublished.element?.close()
            }
            throw failure
        }
    }

    suspend fun discardDraft(attachment: SecureAttachment): MediaDraftCleanup =
        operations.run {
            withContext(ioDispatcher) {
                discardDraftInIo(attachment)
            }
        }

    suspend fun retirePreparedPublicationsAfterDrain(): MediaDraftCleanup =
        withContext(ioDispatcher) {
            // Under the lock, the owner is marked closed, every pin is closed and the private keys
            // of finished attachments are destroyed. The map is cleared so no later release can
            // succeed.
            val ids = transfers.withLock {
                publicationsClosed = true
                publications.keys.toSet().also {
                    publications.values.forEach { publication ->
                        publication.pin.close()
                        publication.attachment?.destroyPrivateKey()
                    }
                    publications.clear()
                }
            }
            // File cleanup runs after the lock is released. Ids that are retained or whose
            // reference query failed make the draft store schedule another cleanup.
            val cleanup = cleaner.cleanup(ids)
            if (cleanup.referenceQueryFailed || cleanup.retained.isNotEmpty()) {
                drafts.signalCacheCleanupNeeded()
            }
            cleanup
        }

    private fun ensureCacheBudget(additionalBytes: Long, knownCacheBytes: Long? = null): Long {
        // The root is created if it is missing. If it cannot be created, the call fails before any
        // size is computed.
        check(cacheRoot.isDirectory || cacheRoot.mkdirs()) { "MEDIA_CACHE_UNAVAILABLE" }
        val cacheBytes = knownCacheBytes ?: cacheRoot.walkTopDown()
            .filter(File::isFile)
            .sumOf { it.length() }
        // Written as a subtraction, so a large additionalBytes cannot overflow. Example: 268000000
        // cached plus 500000 new exceeds 268435456, which gives MEDIA_CACHE_FULL.
        check(additionalBytes >= 0 && cacheBytes >= 0 &&
            cacheBytes <= 268435456L - additionalBytes) { "MEDIA_CACHE_FULL" }
        // The free space on the volume must exceed 8388608 bytes plus the new bytes. That is a
        // separate limit from the cache quota.
        check(cacheRoot.usableSpace > 8388608L + additionalBytes) {
            "MEDIA_STORAGE_FULL"
        }
        // The measured or supplied total is returned, so prepareInIo can keep a running count.
        return cacheBytes
    }

    private fun writeChunk(directory: File, index: Int, ciphertext: ByteArray) {
        // The chunk is written to a .part file first and then moved over the .bin file. Readers
        // see either the old chunk or the complete new one.
        val staging = File(directory, "$index.part")
        staging.outputStream().use { it.write(ciphertext) }
        try {
            Files.move(
                staging.toPath(),
                File(directory, "$index.bin").toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (error: IOException) {
            throw IllegalStateException("MEDIA_CACHE_WRITE_FAILED", error)
        }
        directory.setLastModified(System.currentTimeMillis())
    }

    /**
     * A call gets at most three attempts. Only the four transient codes are retried, with waits of
     * 500 ms and then 1000 ms; every other error, and cancellation, passes straight through.
     */
    private suspend fun <T> retryNetwork(block: suspend () -> T): T {
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: FileTransferException) {
                if (attempt == 2 || error.code !in setOf(
                        "NETWORK_IO", "REQUEST_TIMEOUT", "RATE_LIMITED", "BACKEND_UNAVAILABLE"
                    )
                ) throw error
                delay(500L * (attempt + 1))
                attempt += 1
            }
        }
    }

    /** An input stream whose [close] takes effect only once. */
    private class CloseOnceInput(
        input: InputStream,
    ) : FilterInputStream(input) {
        /**
         * compareAndSet lets exactly one of several concurrent callers reach the underlying close.
         * The closer coroutine and the finally blocks can therefore both call close.
         */
        private val closed = AtomicBoolean()

        val isClosed: Boolean
            get() = closed.get()

        override fun close() {
            if (closed.compareAndSet(false, true)) super.close()
        }
    }

    class MediaInput(
        val input: InputStream,
        val mime: String,
    )

    /**
     * attachment stays null while chunks are being written. It is set only when prepareInIo
     * succeeds, and releasePublication matches against it by identity.
     */
    private class OwnedPublication(
        val pin: MediaCacheAccessFence.PublicationPin,
        var attachment: SecureAttachment? = null,
    )

    /**
     * This must be called under the transfers lock, as every caller here does. A different
     * SecureAttachment with the same fileId cannot release the entry.
     */
    private fun releasePublication(attachment: SecureAttachment): Boolean {
        val publication = publications[attachment.fileId] ?: return false
        if (publication.attachment !== attachment) return false
        publications.remove(attachment.fileId)
        publication.pin.close()
        return true
    }

    private suspend fun acquireEphemeralLease(
        attachment: SecureAttachment,
        unpublished: Ref.ObjectRef<EphemeralCachedMediaLease?>,
    ): EphemeralCachedAttachmentLease? {
        // The download runs first and fills or checks the cache. Only then is a read lease on the
        // fence attempted.
        download(attachment) { }
        // A null fence, or a cache that fails authentication after the download, makes the method
        // return null. The caller turns that into MEDIA_CACHE_MISSING.
        val fence = cacheAccess.tryAcquireReadLease(attachment.fileId) ?: return null
        var handedOver = false
        try {
            if (!fullyAuthenticatedCache(attachment)) return null
            coroutineContext.ensureActive()
            return EphemeralCachedAttachmentLease(
                attachment = attachment,
                directory = File(cacheRoot, attachment.fileId),
                fence = fence,
            ).also {
                // The lease is published to the caller's ref before returning, so a failure after
                // this point still lets the caller close it.
                unpublished.element = it
                handedOver = true
            }
        } finally {
            // Once handed over, the lease owns the fence; otherwise release it here.
            if (!handedOver) {
                fence.close()
            }
        }
    }

    /**
     * Suspends until cancelled, then closes the input unless finished is set. A close error is
     * stored in the ref instead of being thrown.
     */
    private suspend fun awaitCancellationThenClose(
        finished: AtomicBoolean,
        input: CloseOnceInput,
        closeFailure: Ref.ObjectRef<Throwable?>,
    ) {
        try {
            awaitCancellation()
        } finally {
            if (!finished.get()) {
                runCatching { input.close() }.onFailure { closeFailure.element = it }
            }
        }
    }

    private suspend fun completeUpload(
        attachment: SecureAttachment,
    ) {
        transport.complete(
            fileId = attachment.fileId,
        )
    }

    /**
     * The cache is checked under a read fence first. Only an incomplete cache falls through to
     * downloadInIo, which takes the lock and the write fence.
     */
    private suspend fun downloadBody(
        service: SecureAttachmentService,
        attachment: SecureAttachment,
        progress: (Float) -> Unit,
    ) {
        val complete = service.cacheAccess.tryRead(attachment.fileId) {
            service.fullyAuthenticatedCache(attachment)
        }
        currentCoroutineContext().ensureActive()
        if (complete) {
            progress(1f)
            return
        }
        service.downloadInIo(attachment, progress)
    }

    private suspend fun downloadInIoBody(
        service: SecureAttachmentService,
        attachment: SecureAttachment,
        progress: (Float) -> Unit,
    ) {
        val directory = File(service.cacheRoot, attachment.fileId)
        // Only the missing ciphertext is budgeted. For example, with 1000 expected bytes and 400
        // already present, 600 bytes are reserved, and never a negative amount.
        val existingCiphertextBytes = directory.walkTopDown()
            .filter(File::isFile)
            .sumOf { it.length() }
        service.ensureCacheBudget(
            (attachment.ciphertextBytes - existingCiphertextBytes).coerceAtLeast(0L),
        )
        if (!directory.isDirectory && !directory.mkdirs()) throw IllegalStateException("MEDIA_CACHE_UNAVAILABLE")
        repeat(attachment.chunkCount) { index ->
            currentCoroutineContext().ensureActive()
            val cache = File(directory, "$index.bin")
            // A cached chunk is reused only if its size is plausible and it still authenticates.
            val cached = if (!cache.isFile || cache.length() !in 29L until 262173L) false else {
                try {
                    val plain = attachment.decrypt(index, cache.readBytes())
                    plain.fill(0)
                    true
                } catch (e: Exception) {
                    false
                }
            }
            if (!cached) {
                // A missing or invalid chunk is fetched, authenticated and written, without a
                // per-chunk budget check.
                val chunk = service.retryNetwork { service.transport.getChunk(attachment.fileId, index) }
                attachment.decrypt(index, chunk).fill(0)
                service.writeChunk(directory, index, chunk)
            }
            // Float arithmetic gives fractions such as 0.5 after the second of four chunks.
            progress((index + 1f) / attachment.chunkCount)
        }
    }

    private fun closePreparedLease(lease: CloseOnceInput) =
        lease.close()

    /**
     * The stream is closed right after preparation. Adoption then runs under the transfers lock,
     * so retirement or cleanup cannot run between the adopt decision and the release.
     */
    private suspend fun prepareOperation(
        service: SecureAttachmentService,
        stream: CloseOnceInput,
        opened: MediaInput,
        adopt: ((SecureAttachment) -> Boolean)?,
        unpublished: Ref.ObjectRef<SecureAttachment?>,
    ): SecureAttachment? {
        val attachment = service.prepareInIo(stream, opened.mime)
        unpublished.element = attachment
        stream.close()
        currentCoroutineContext().ensureActive()
        if (adopt == null) return attachment
        return service.transfers.withLock {
            // Accepted attachments leave publications but keep their files. Rejected ones are
            // released and their chunks deleted, and null is returned.
            if (adopt(attachment)) {
                unpublished.element = null
                check(service.releasePublication(attachment))
                attachment
            } else {
                check(service.releasePublication(attachment))
                service.cleaner.discardUnpublishedWhileTransferLocked(attachment.fileId)
                unpublished.element = null
                null
            }
        }
    }

    private suspend fun prepareOperationBlock(
        open: () -> MediaInput,
        input: Ref.ObjectRef<CloseOnceInput?>,
        adopt: (SecureAttachment) -> Boolean,
        unpublished: Ref.ObjectRef<SecureAttachment?>,
    ): SecureAttachment? {
        // The stream is recorded in the ref before any read, so the caller can close it even if
        // preparation fails.
        val opened = open()
        val stream = CloseOnceInput(opened.input)
        input.element = stream
        return closeInputOnCancellation(stream) {
            prepareOperation(this, stream, opened, adopt, unpublished)
        }
    }

    private suspend fun prepareOperationCleanup(unpublished: Ref.ObjectRef<SecureAttachment?>) {
        // Any attachment still left unpublished is released and its chunks deleted under the lock.
        // A cleanup signal is sent in every case.
        unpublished.element?.let { attachment -> transfers.withLock {
            releasePublication(attachment)
            cleaner.discardUnpublishedWhileTransferLocked(attachment.fileId)
        } }
        drafts.signalCacheCleanupNeeded()
    }

    private suspend fun closePreparedInput(input: Ref.ObjectRef<CloseOnceInput?>) {
        input.element?.close()
    }

    /**
     * Attachments over 16777216 ciphertext bytes are never loaded. A fence that cannot be
     * acquired, or any non-cancellation error, gives null.
     */
    private suspend fun readCiphertextChunksBlock(attachment: SecureAttachment): List<ByteArray>? = if (attachment.ciphertextBytes > 16_777_216L) null else transfers.withLock {
            try {
                val result = Ref.ObjectRef<List<ByteArray>?>()
                if (cacheAccess.tryRead(attachment.fileId) { readCiphertextChunksRead(attachment, result) }) result.element else null
            } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { null }
        }

    private suspend fun readCiphertextChunksRead(attachment: SecureAttachment, result: Ref.ObjectRef<List<ByteArray>?>): Boolean {
            val directory = File(cacheRoot, attachment.fileId)
            // Path checks mirror fullyAuthenticatedCache. Any mismatch gives false and leaves the
            // result ref empty.
            if (!cacheRoot.isDirectory || Files.isSymbolicLink(cacheRoot.toPath()) || !directory.isDirectory ||
                Files.isSymbolicLink(directory.toPath()) ||
                directory.canonicalFile.parentFile != cacheRoot.canonicalFile) return false
            val chunks = ArrayList<ByteArray>(attachment.chunkCount)
            repeat(attachment.chunkCount) { index ->
                coroutineContext.ensureActive()
                val file = File(directory, "$index.bin")
                // Each chunk file holds up to 262144 plaintext bytes plus 28 bytes of overhead.
                val expectedSize = (minOf(262144L, attachment.size - index.toLong() * 262144L) + 28L).toInt()
                if (!file.isFile || Files.isSymbolicLink(file.toPath()) ||
                    file.canonicalFile.parentFile != directory.canonicalFile ||
                    file.length() != expectedSize.toLong()) return false
                val encrypted = ByteArray(expectedSize)
                // The file is opened with NOFOLLOW_LINKS and read into a buffer of exactly the
                // expected size.
                Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS).use { input ->
                    var offset = 0
                    while (offset < encrypted.size) {
                        val read = input.read(encrypted, offset, encrypted.size - offset)
                        // Unlike prepareInIo's read loop, a zero-length read is treated here as a
                        // failure.
                        if (read <= 0) return false
                        offset += read
                    }
                    // An extra byte after the expected size means the file grew after its length
                    // was checked, and it is rejected.
                    if (input.read() != -1) return false
                }
                // The chunk is decrypted only as a check; the plaintext is wiped right away.
                val plaintext = attachment.decrypt(index, encrypted)
                plaintext.fill(0)
                chunks.add(encrypted)
            }
            // The list is published only after every chunk has passed, so callers never see a
            // partial list.
            result.element = chunks
            return true
        }

    private suspend fun reserveUploadSlot(
        attachment: SecureAttachment,
        summary: ConversationSummary,
    ) {
        // The upload is reserved for the conversation's peer account, with the attachment's total
        // ciphertext size and chunk count.
        transport.reserve(
            fileId = attachment.fileId,
            recipientAccountId = summary.peerAccountId,
            ciphertextBytes = attachment.ciphertextBytes,
            chunkCount = attachment.chunkCount,
        )
    }

    private suspend fun sendBlock(conversationId: String, attachment: SecureAttachment, progress: (Float) -> Unit): OutgoingMessageResult =
            sendInIo(conversationId, attachment, progress)

    private suspend fun sendDraftCommitCheck(
        handle: PendingMediaDraftStore.UiHandle,
        claim: PendingMediaDraftStore.Sending,
        retention: MessageRetentionSelection,
    ): Boolean = try {
        committedAttachment(
            conversationId = handle.conversationId,
            attachment = claim.attachment,
            retention = retention,
        ) != null
    } catch (e: Exception) {
        false
    }

    private suspend fun sendDraftFlow(
        admitted: Ref.BooleanRef,
        handle: PendingMediaDraftStore.UiHandle,
        claim: PendingMediaDraftStore.Sending,
        retention: MessageRetentionSelection,
    ): OutgoingMessageResult {
        // Marks the send as admitted before any work starts, so the caller's outer handler does
        // not report it again.
        admitted.element = true
        return runCatching {
            withContext(ioDispatcher) {
                sendDraftTransfer(handle, claim, retention)
            }
        }.getOrElse { failure ->
            // Even if cancelled, check whether the server already committed the attachment.
            val committed = withContext(NonCancellable + ioDispatcher) {
                sendDraftCommitCheck(handle, claim, retention)
            }
            handle.sendingFinished(
                claim = claim,
                committed = committed,
                failed = failure !is CancellationException,
            )
            throw failure
        }
    }

    private suspend fun sendDraftTransfer(
        handle: PendingMediaDraftStore.UiHandle,
        claim: PendingMediaDraftStore.Sending,
        retention: MessageRetentionSelection,
    ): OutgoingMessageResult {
        val conversationId = handle.conversationId
        val attachment = claim.attachment
        val result = sendInIo(
            conversationId = conversationId,
            attachment = attachment,
            progress = { fraction -> handle.progress(claim, fraction) },
            retention = retention,
        )
        // Any result other than ServerAccepted is reported as committed but failed. A RetryPending
        // result, for example, gives committed true and failed true.
        handle.sendingFinished(
            claim = claim,
            committed = true,
            failed = result !is OutgoingMessageResult.ServerAccepted,
        )
        return result
    }

    private suspend fun sendInIoCommitCheck(
        conversationId: String,
        attachment: SecureAttachment,
        retention: MessageRetentionSelection,
    ): Boolean = try {
        committedAttachment(
            conversationId = conversationId,
            attachment = attachment,
            retention = retention,
        ) != null
    } catch (e: Exception) {
        false
    }

    private suspend fun uploadChunk(
        attachment: SecureAttachment,
        index: Int,
        ciphertext: ByteArray,
    ) {
        transport.putChunk(
            fileId = attachment.fileId,
            index = index,
            ciphertext = ciphertext,
        )
    }

    /** Releases the attachment's publication under the transfer lock before cleaning its cache file. */
    private suspend fun discardDraftInIo(attachment: SecureAttachment): MediaDraftCleanup {
        // The cache counts as owned when this call released its publication or when no pending
        // draft refers to the fileId.
        val ownedByDraft = transfers.withLock {
            val published = releasePublication(attachment)
            published || attachment.fileId !in drafts.allPendingFileIds()
        }
        // A file still held by a pending draft is never deleted here. The repository only decides
        // whether it is reported as referenced or retained.
        if (!ownedByDraft) {
            val candidate = setOf(attachment.fileId)
            return try {
                // The repository may only report ids from the queried set.
                val referenced = repository.referencedAttachmentFileIds(candidate)
                    .also { ids -> check(ids.all(candidate::contains)) }
                val isReferenced = attachment.fileId in referenced
                if (isReferenced) {
                    MediaDraftCleanup(referenced = candidate)
                } else {
                    MediaDraftCleanup(retained = candidate)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                MediaDraftCleanup(
                    retained = candidate,
                    referenceQueryFailed = true,
                )
            }
        }
        // Owned files go to the cleaner. A retained id or a failed query sends the store another
        // cleanup signal.
        return cleaner.cleanup(setOf(attachment.fileId)).also { result ->
            if (result.referenceQueryFailed || result.retained.isNotEmpty()) {
                drafts.signalCacheCleanupNeeded()
            }
        }
    }
}
