package com.taltavex.app

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

// Conflated wake-up signal. awaitWork returns true on a wake or after a fallback timeout,
// and false once the channel is closed.
internal class RuntimeContentWorkSignal {
    private val channel = Channel<Unit>(Channel.CONFLATED)
    fun wake() { channel.trySend(Unit) }
    suspend fun awaitWork(): Boolean {
        // Receiving fails only once the channel is closed. A timeout yields null, which counts as
        // work, so callers poll every 10 seconds.
        val received = withTimeoutOrNull(10_000L) { channel.receiveCatching().isSuccess }
        return received ?: true
    }
    fun close() { channel.close() }
}
