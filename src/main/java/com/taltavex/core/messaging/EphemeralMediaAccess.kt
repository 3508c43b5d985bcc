/*
 * Grants leases on retained ephemeral media, and claims a one-view permission from the content
 * policy API first when the snapshot carries a reference. The flow is: download the attachment,
 * claim, acquire a cached reader lease, then consume or check the retention record. One monitor
 * guards the closed flag, the lease set and every lease's readers, and it is held across every
 * read. Each read re-checks readability before and after, and any failure ends the whole lease.
 * Closing the access ends every open lease, and releasing an acquired reader lease invokes
 * onReleased.
 */
package com.taltavex.core.messaging

import com.taltavex.core.network.ContentPolicyApi
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.OneViewClaimNonce
import com.taltavex.core.network.OneViewClaimPermission
import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.io.Closeable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class EphemeralMediaAccess(
    private val service: SecureAttachmentService,
    retention: EphemeralMessageAccess,
    private val contentPolicyApi: ContentPolicyApi,
    private val operations: MediaOperationRunner = MediaOperationRunner.Direct,
    private val onReleased: () -> Unit = {},
) : Closeable {
    // Construction throws IllegalArgumentException unless the store is a
    // SqlCipherEphemeralMessageAccess, and every retention call below goes through this narrowed
    // field.
    private val retention = retention as? SqlCipherEphemeralMessageAccess
        ?: throw IllegalArgumentException("Ephemeral media requires the actual encrypted retention store")
    // A close of the access, a lease or a reader waits here for any read in progress, because
    // readAt holds this same lock.
    private val monitor = Any()
    // Holds leases handed to callers, in insertion order, capped at MAX_LEASES; an open beyond the
    // cap fails its check before the record is consumed.
    private val leases = linkedSetOf<OwnedLease>()
    private var closed = false

    // Returns null when there is no snapshot, when the claim response is not Success, or when no
    // reader lease is available. Throws IllegalStateException after close or at the lease cap.
    suspend fun open(messageId: String): EphemeralMediaLease? {
        // Holds a lease that was registered in leases but not yet returned, so the catch below can
        // close it if the runner throws after the inner block has finished.
        var unpublished: OwnedLease? = null
        try {
            val lease = operations.run {
                withContext(Dispatchers.IO) {
                    // Fails fast before any disk or network work starts.
                    synchronized(monitor) { check(!closed) }
                    retention.requireBoundApi(contentPolicyApi)
                    val snapshot = retention.mediaSnapshot(messageId) ?: return@withContext null
                    val reference = snapshot.reference
                    var cached: EphemeralCachedMediaLease? = null
                    var nonce: OneViewClaimNonce? = null
                    var permission: OneViewClaimPermission? = null
                    var published = false
                    try {
                        if (reference != null) {
                            service.download(snapshot.attachment) {}
                            val rawNonce = retention.claimNonce(messageId)
                            // The raw nonce bytes are zeroed whether or not wrapping them
                            // succeeds. The wrapper itself is closed in the outer finally.
                            try {
                                nonce = OneViewClaimNonce(rawNonce)
                            } finally {
                                rawNonce.fill(0)
                            }
                            val reserved = checkNotNull(nonce)
                            val requester =
                                MessagingDeviceAddress(
                                    MessagingAccountId(snapshot.sourceAccountId),
                                    snapshot.sourceDeviceId,
                                )
                            val response =
                                contentPolicyApi.claimOneView(
                                    reference,
                                    requester,
                                    snapshot.expiresAtEpochMillis,
                                    reserved,
                                )
                            // A cancellation that arrives during the network claim stops here,
                            // before any local state changes, and the finally still closes the
                            // nonce and the permission.
                            currentCoroutineContext().ensureActive()
                            when (response) {
                                is NetworkResult.Success -> permission = response.value
                                else -> return@withContext null
                            }
                        }
                        // Checks again because close may have run while the claim was in flight.
                        synchronized(monitor) { check(!closed) }
                        val readerLease = service.acquireEphemeralReaderLease(snapshot.attachment)
                            ?: return@withContext null
                        cached = readerLease
                        currentCoroutineContext().ensureActive()
                        // The consume step and the lease registration happen under one lock, so a
                        // concurrent close cannot slip between them, and a failed check leaves the
                        // record unconsumed.
                        synchronized(monitor) {
                            check(!closed)
                            check(leases.size < MAX_LEASES)
                            if (reference != null) {
                                retention.consume(
                                    snapshot = snapshot,
                                    permission = checkNotNull(permission),
                                    nonce = checkNotNull(nonce),
                                )
                            } else {
                                // Media without a reference is only checked, not consumed. The
                                // lease then stores consumed=false for all later checks.
                                retention.assertReadable(messageId, consumedLease = false)
                            }
                            OwnedLease(snapshot, checkNotNull(cached), reference != null)
                                .also { leases.add(it); unpublished = it; published = true }
                        }.also {
                            // The presentation refresh runs after the lock is released, and only
                            // for consumed one-view media.
                            if (reference != null) retention.refreshPresentation(messageId)
                        }
                    } finally {
                        // These are closed on every path, success included, because the lease
                        // keeps neither of them.
                        permission?.close()
                        nonce?.close()
                        // Before publication, the reader lease and snapshot are released here
                        // rather than by OwnedLease.close. onReleased fires only if a reader lease
                        // was actually acquired.
                        if (!published) {
                            try { cached?.close() } finally {
                                snapshot.close()
                                if (cached != null) runCatching { onReleased() }
                            }
                        }
                    }
                }
            }
            unpublished = null
            return lease
        } catch (failure: Throwable) {
            // A lease registered but never handed to the caller is released again.
            withContext(NonCancellable + Dispatchers.IO) {
                synchronized(monitor) {
                    unpublished?.close()
                    unpublished = null
                }
            }
            throw failure
        }
    }

    // Closing twice does nothing. The leases are copied first because each lease removes itself
    // from the set when it closes.
    override fun close(): Unit = synchronized(monitor) {
        if (closed) return
        closed = true
        // runCatching keeps one failing lease from stopping the others from closing.
        leases.toList().forEach { lease -> runCatching { lease.close() } }
        leases.clear()
    }

    // The consumed flag records whether open consumed the retention record, and it is passed to
    // every readability check.
    private inner class OwnedLease(
        private val snapshot: RetainedEphemeralMedia,
        private val cached: EphemeralCachedMediaLease,
        private val consumed: Boolean,
    ) : EphemeralMediaLease {
        private val readers = linkedSetOf<SecureAttachmentReader>()
        private var ended = false

        override val mimeType: String
            get() = snapshot.attachment.mimeType

        override val size: Long
            get() = snapshot.attachment.size

        override val isVideo: Boolean
            get() = snapshot.attachment.isVideo

        override val expiresAtEpochMillis: Long
            get() = snapshot.expiresAtEpochMillis

        /**
         * A failed readability check ends the lease before the error is rethrown.
         */
        override fun ensureCurrent() = synchronized(monitor) {
            check(!closed && !ended)
            try {
                retention.assertReadable(snapshot.messageId, consumed)
            } catch (failure: Exception) {
                close()
                throw failure
            }
        }

        override fun openReader(): SecureAttachmentReader = synchronized(monitor) {
            // Each lease allows at most MAX_READERS_PER_LEASE open readers at once.
            check(!closed && !ended && readers.size < MAX_READERS_PER_LEASE)
            val reader = try {
                retention.assertReadable(snapshot.messageId, consumed)
                cached.openReader()
            } catch (failure: Exception) {
                close()
                throw failure
            }
            val wrapped = object : SecureAttachmentReader {
                private var readerClosed = false
                override val size: Long
                    get() = this@OwnedLease.size

                // The readability check is made both before and after the underlying read, so a
                // record that lapses mid-read still causes a failure.
                override fun readAt(position: Long, buffer: ByteArray, offset: Int, length: Int): Int = synchronized(monitor) {
                    check(!closed && !ended && !readerClosed)
                    require(position >= 0L && offset >= 0 && length >= 0 && offset <= buffer.size - length)
                    try {
                        retention.assertReadable(snapshot.messageId, consumed)
                        reader.readAt(position, buffer, offset, length)
                            .also { retention.assertReadable(snapshot.messageId, consumed) }
                    } catch (failure: Exception) {
                        // The requested range is zeroed so no partially read bytes are left in the
                        // buffer. The whole lease is then ended, not just this reader.
                        buffer.fill(0, offset, offset + length)
                        this@OwnedLease.close()
                        throw failure
                    }
                }

                // Closing twice does nothing, and the reader leaves the set even if the underlying
                // close throws.
                override fun close() = synchronized(monitor) {
                    if (!readerClosed) {
                        readerClosed = true
                        try {
                            reader.close()
                        } finally {
                            readers.remove(this)
                        }
                    }
                }
            }
            readers.add(wrapped)
            wrapped
        }

        /**
         * Readers close first, then the cached lease. The finally releases the snapshot,
         * deregisters the lease and notifies even when cached.close throws.
         */
        override fun close(): Unit = synchronized(monitor) {
            if (ended) return
            ended = true
            readers.toList().forEach { reader -> runCatching { reader.close() } }
            readers.clear()
            try {
                cached.close()
            } finally {
                snapshot.close()
                leases.remove(this)
                runCatching { onReleased() }
            }
        }

        /**
         * Prints no message or attachment details.
         */
        override fun toString(): String = "EphemeralMediaLease([REDACTED])"
    }

    companion object {
        private const val MAX_LEASES = 8
        private const val MAX_READERS_PER_LEASE = 8
    }
}
