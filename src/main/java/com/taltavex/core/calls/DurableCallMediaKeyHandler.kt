/*
 * Passes the remote public key from each incoming media-key advertisement to the runtime, and
 * records the outcome under the sender, call id and signal id. A redelivered signal then gets the
 * same result without reaching the runtime again. All work runs under one mutex, so only one
 * caller at a time reads or changes the result cache. Retryable outcomes are never stored, which
 * lets a later delivery try again. Stored results are evicted oldest-first once the cap is
 * exceeded.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DurableCallMediaKeyHandler(
    private val runtime: CallMediaKeyRuntime,
    private val maxRememberedSignalIds: Int = DEFAULT_REMEMBERED_IDS,
) : DurableIncomingCallSignalHandler {
    private val mutex = Mutex()
    /**
     * Insertion order is what lets remember treat the first key as the oldest entry.
     */
    private val committed =
        LinkedHashMap<RuntimeMediaKeySignalKey, DurableCallSignalHandlingResult>()

    init {
        // Rejects a capacity outside 16 to 4096 when the handler is built, so a bad value fails
        // early rather than while signals are handled.
        require(maxRememberedSignalIds in 16..4096) {
            "Media-key idempotency cache capacity out of range"
        }
    }

    override suspend fun handle(signal: DurableIncomingCallSignal): DurableCallSignalHandlingResult =
        mutex.withLock {
            val frame = signal.frame
            // The outer sender must match the sender inside the frame before any cache lookup or
            // runtime call happens.
            if (signal.sender != frame.sender) {
                return@withLock DurableCallSignalHandlingResult.TerminalDrop(
                    "CALL_MEDIA_KEY_SENDER_MISMATCH",
                )
            }
            val advertisement =
                frame.body as? CallSignalBody.MediaKeyAdvertisement
                    ?: return@withLock DurableCallSignalHandlingResult.TerminalDrop(
                        "CALL_RUNTIME_NOT_MEDIA_KEY",
                    )
            val key = RuntimeMediaKeySignalKey(frame.sender, frame.callId, frame.signalId)
            // A hit returns the stored result unchanged, so duplicates never reach the runtime.
            committed[key]?.let { return@withLock it }

            val publicKey = advertisement.publicKeyBytes()
            try {
                when (
                    val accepted =
                        try {
                            runtime.onRemoteMediaKey(frame.sender, frame.callId, publicKey)
                        } catch (cause: CancellationException) {
                            // Rethrows cancellation so the coroutine stops, instead of the
                            // cancellation being turned into a retryable result.
                            throw cause
                        } catch (_: Exception) {
                            // Not remembered, so the same signal can be handled again later.
                            return@withLock DurableCallSignalHandlingResult.RetryableFailure(
                                "CALL_MEDIA_KEY_RUNTIME_FAILED",
                            )
                        }
                ) {
                    CallMediaKeyRuntimeResult.Applied ->
                        remember(key, DurableCallSignalHandlingResult.Handled)

                    is CallMediaKeyRuntimeResult.Rejected ->
                        remember(key, DurableCallSignalHandlingResult.TerminalDrop(accepted.code))

                    is CallMediaKeyRuntimeResult.Failed -> {
                        // Retryable failures skip remember, leaving the key uncached for
                        // redelivery.
                        if (accepted.retryable) {
                            DurableCallSignalHandlingResult.RetryableFailure(accepted.code)
                        } else {
                            remember(
                                key,
                                DurableCallSignalHandlingResult.TerminalDrop(accepted.code),
                            )
                        }
                    }
                }
            } finally {
                // Zeroes the key bytes on every exit, including the early return from the catch.
                publicKey.fill(0)
            }
        }

    private fun remember(
        key: RuntimeMediaKeySignalKey,
        disposition: DurableCallSignalHandlingResult,
    ): DurableCallSignalHandlingResult {
        committed[key] = disposition
        // With a cap of 16, storing a 17th key removes the first one inserted, which leaves 16.
        while (committed.size > maxRememberedSignalIds) {
            val oldest = committed.keys.firstOrNull() ?: break
            committed.remove(oldest)
        }
        return disposition
    }

    private data class RuntimeMediaKeySignalKey(
        val sender: MessagingDeviceAddress,
        val callId: CallId,
        val signalId: CallSignalId,
    )

    private companion object {
        const val DEFAULT_REMEMBERED_IDS = 256
    }
}
