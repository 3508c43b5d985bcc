/*
 * Turns incoming durable call signals that carry ICE candidates into handling results, so that
 * each signal reaches the call runtime at most once after a final outcome. All work in handle runs
 * under one mutex, which serializes access to the shared committed map. Each signal is checked and
 * keyed by sender, call and signal id. Final outcomes are cached under that key and returned on
 * redelivery.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DurableCallIceHandler(
    private val runtime: CallIceRuntime,
    private val maxRememberedSignalIds: Int = DEFAULT_REMEMBERED_IDS,
) : DurableIncomingCallSignalHandler {
    private val mutex = Mutex()
    /**
     * Insertion order makes the first key the oldest committed signal. Only final outcomes are
     * stored here.
     */
    private val committed = LinkedHashMap<RuntimeIceSignalKey, DurableCallSignalHandlingResult>()

    init {
        // With the default of 256, at most 256 signal outcomes are kept. Values outside 16..4096
        // fail construction.
        require(maxRememberedSignalIds in 16..4_096) {
            "ICE idempotency cache capacity out of range"
        }
    }

    override suspend fun handle(signal: DurableIncomingCallSignal): DurableCallSignalHandlingResult = mutex.withLock {
        val frame = signal.frame
        // These early drops are not remembered. A redelivered copy is checked and dropped again.
        if (signal.sender != frame.sender) {
            return@withLock DurableCallSignalHandlingResult.TerminalDrop("CALL_ICE_SENDER_MISMATCH")
        }
        val ice = frame.body as? CallSignalBody.IceCandidate
            ?: return@withLock DurableCallSignalHandlingResult.TerminalDrop("CALL_RUNTIME_NOT_ICE")
        val key = RuntimeIceSignalKey(
            sender = frame.sender,
            callId = frame.callId,
            signalId = frame.signalId,
        )
        // A redelivered signal gets its earlier result without calling the runtime again, so a
        // candidate is not reapplied.
        committed[key]?.let { return@withLock it }
        try {
            return@withLock when (val outcome = runtime.onRemoteIceCandidate(frame.sender, frame.callId, ice)) {
                CallIceRuntimeResult.Applied,
                CallIceRuntimeResult.Buffered,
                -> remember(key, DurableCallSignalHandlingResult.Handled)

                is CallIceRuntimeResult.Rejected -> remember(
                    key,
                    DurableCallSignalHandlingResult.TerminalDrop(outcome.code),
                )

                is CallIceRuntimeResult.Failed -> {
                    // Retryable failures are not remembered, so a redelivery calls the runtime
                    // again.
                    if (outcome.retryable) {
                        DurableCallSignalHandlingResult.RetryableFailure(outcome.code)
                    } else {
                        remember(key, DurableCallSignalHandlingResult.TerminalDrop(outcome.code))
                    }
                }
            }
        } catch (exception: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of becoming a retryable
            // failure.
            throw exception
        } catch (_: Exception) {
            // Not cached, so the signal can be retried.
            return@withLock DurableCallSignalHandlingResult.RetryableFailure("CALL_ICE_RUNTIME_FAILED")
        }
    }

    private fun remember(
        key: RuntimeIceSignalKey,
        result: DurableCallSignalHandlingResult,
    ): DurableCallSignalHandlingResult {
        committed[key] = result
        // Evict the oldest entries once the cache exceeds its capacity.
        while (committed.size > maxRememberedSignalIds) {
            // Each key arrives here only when it is absent, so it is appended at the end. With
            // capacity 256, the 257th entry evicts the first one inserted.
            val oldest = committed.keys.firstOrNull() ?: break
            committed.remove(oldest)
        }
        return result
    }

    private data class RuntimeIceSignalKey(
        val sender: MessagingDeviceAddress,
        val callId: CallId,
        val signalId: CallSignalId,
    )

    private companion object {
        const val DEFAULT_REMEMBERED_IDS: Int = 256
    }
}
