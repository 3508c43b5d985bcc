/*
 * Reads a whole stream into a byte array capped at HistoryTransferCrypto.MAX_ENCRYPTED_BYTES and
 * hands it to a callback, or writes a byte array to a stream in 16384-byte chunks, both on the IO
 * dispatcher. Each stream is wrapped in CloseOnce so that both the cancellation watcher in
 * closeOnCancellation and the final cleanup may call close, while the underlying stream is closed
 * at most once. Cancellation closes the stream to unblock pending I/O, and cancellation wins over
 * any other failure. Buffers that held data are zero-filled once they are no longer needed.
 */
package com.taltavex.app

import com.taltavex.core.messaging.HistoryTransferCrypto
import com.taltavex.core.messaging.HistoryTransferException
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HistoryDocumentStreams {
    // Dedicated, bounded dispatcher so blocking close() calls cannot starve the IO pool.
    private val closeDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(2)

    /**
     * The array passed to use is zero-filled once use returns or throws, so use must copy any
     * bytes it needs to keep.
     */
    suspend fun <T> read(
        open: () -> InputStream,
        use: suspend (ByteArray) -> T,
    ): T = withContext(Dispatchers.IO) {
        val input = open()
        val owned = CloseOnce(input)
        var bytes: ByteArray? = null
        try {
            try {
                currentCoroutineContext().ensureActive()
                closeOnCancellation(owned) {
                    val buffer = ByteArray(16384)
                    val collected = object : ByteArrayOutputStream() {
                        // Clears the internal buffer before discarding its contents.
                        fun wipe() {
                            // buf is ByteArrayOutputStream's protected backing array; reset alone
                            // only rewinds the count and would leave the data in memory.
                            buf.fill(0)
                            reset()
                        }
                    }
                    try {
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read == 0) {
                                // A zero-length read is not end of stream; fall back to a single-byte read.
                                val singleByte = input.read()
                                if (singleByte < 0) break
                                // The size grows one byte at a time here, so an exact equality
                                // check is enough to stop at the limit.
                                if (collected.size() == HistoryTransferCrypto.MAX_ENCRYPTED_BYTES) {
                                    throw HistoryTransferException("TRANSFER_SIZE_LIMIT")
                                }
                                collected.write(singleByte)
                            } else if (read < 0) {
                                break
                            } else {
                                // Subtracting from the limit avoids overflowing size plus read;
                                // with size at MAX minus 100 and read 200, the check is MAX minus
                                // 100 greater than MAX minus 200, so it throws.
                                if (collected.size() > HistoryTransferCrypto.MAX_ENCRYPTED_BYTES - read) {
                                    throw HistoryTransferException("TRANSFER_SIZE_LIMIT")
                                }
                                collected.write(buffer, 0, read)
                            }
                        }
                        // toByteArray returns a copy; that copy is wiped in the outer finally, and
                        // the stream's own buffer is wiped just below.
                        bytes = collected.toByteArray()
                    } finally {
                        buffer.fill(0)
                        collected.wipe()
                    }
                }
                currentCoroutineContext().ensureActive()
                use(checkNotNull(bytes))
            } catch (failure: Exception) {
                // Cancellation takes precedence over the original failure.
                currentCoroutineContext().ensureActive()
                throw failure
            }
        } finally {
            // Runs before close, so data is cleared even if close blocks or throws.
            bytes?.fill(0)
            // NonCancellable lets close run in a cancelled coroutine; if the watcher already
            // closed the stream, CloseOnce turns this call into a no-op.
            withContext(NonCancellable + closeDispatcher) { owned.close() }
        }
    }

    suspend fun write(
        open: () -> OutputStream,
        bytes: ByteArray,
    ) {
        withContext(Dispatchers.IO) {
            // An empty array is rejected as well as one over the limit.
            if (bytes.size !in 1..HistoryTransferCrypto.MAX_ENCRYPTED_BYTES) {
                throw HistoryTransferException("TRANSFER_SIZE_LIMIT")
            }
            val output = open()
            val owned = CloseOnce(output)
            try {
                try {
                    currentCoroutineContext().ensureActive()
                    closeOnCancellation(owned) {
                        var offset = 0
                        while (offset < bytes.size) {
                            currentCoroutineContext().ensureActive()
                            // For 40000 bytes the writes are 16384, 16384, then 7232.
                            val length = minOf(16384, bytes.size - offset)
                            output.write(bytes, offset, length)
                            offset += length
                        }
                        output.flush()
                    }
                    currentCoroutineContext().ensureActive()
                } catch (failure: Exception) {
                    // Cancellation takes precedence over the original failure.
                    currentCoroutineContext().ensureActive()
                    throw failure
                }
            } finally {
                withContext(NonCancellable + closeDispatcher) { owned.close() }
            }
        }
    }

    /**
     * Runs [block] while a watcher coroutine closes [resource] if the scope is cancelled
     * before [block] finishes, unblocking any pending blocking I/O.
     */
    private suspend fun <T> closeOnCancellation(
        resource: java.io.Closeable,
        block: suspend () -> T,
    ): T = coroutineScope {
        val finished = AtomicBoolean(false)
        // UNDISPATCHED runs the watcher until awaitCancellation suspends, so it is already waiting
        // before block starts any I/O.
        val closer = launch(closeDispatcher, start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } catch (cause: Throwable) {
                // finished is set before the watcher is cancelled on normal exit or failure, so
                // that cancellation does not close the resource a second time.
                if (!finished.get()) {
                    withContext(NonCancellable + closeDispatcher) { resource.close() }
                }
                throw cause
            }
        }
        val result = try {
            block()
        } catch (cause: Throwable) {
            finished.set(true)
            // NonCancellable ensures the join completes even when the caller is already cancelled,
            // so the watcher never outlives the scope.
            withContext(NonCancellable) { closer.cancelAndJoin() }
            throw cause
        }
        finished.set(true)
        withContext(NonCancellable) { closer.cancelAndJoin() }
        result
    }

    private class CloseOnce(private val value: java.io.Closeable) : java.io.Closeable {
        private val closed = AtomicBoolean(false)
        override fun close() {
            // compareAndSet lets only the first caller, from any thread, reach the underlying
            // close.
            if (closed.compareAndSet(false, true)) {
                value.close()
            }
        }
    }
}
