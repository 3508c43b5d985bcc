/*
 * Maps call phase and audio ownership to a progress tone and keeps at most one port playing it,
 * releasing the old port before creating a new one on each change; failures from creating,
 * starting, stopping or closing a port are swallowed. Also chooses the signal poll interval: 250
 * ms in dialing, ringing, negotiating and media-securing phases, otherwise one second.
 */
@file:JvmName("CallProgressTonesKt")

package com.taltavex.app

import com.taltavex.core.calls.CallPhase
import java.util.concurrent.CancellationException

/** Plays at most one progress tone; a port that fails to start is stopped and closed. */
internal class CallProgressTones(
    private val create: () -> CallProgressTonePort,
) : AutoCloseable {
    private var port: CallProgressTonePort? = null
    private var desired = CallProgressTone.NONE
    private var closed = false

    val active: CallProgressTone
        get() = if (port == null) CallProgressTone.NONE else desired

    fun reconcile(phase: CallPhase, ownsAudio: Boolean) {
        if (closed) return
        val next = when {
            !ownsAudio -> CallProgressTone.NONE
            phase == CallPhase.OUTGOING_DIALING -> CallProgressTone.CONNECTING
            phase == CallPhase.OUTGOING_RINGING -> CallProgressTone.RINGBACK
            else -> CallProgressTone.NONE
        }
        // Skips work when the tone is unchanged and either silent or already playing; a wanted
        // tone whose port failed to start is retried on the next reconcile.
        if (next == desired && (next == CallProgressTone.NONE || port != null)) return
        release()
        desired = next
        if (next == CallProgressTone.NONE) return
        val candidate = runCatching(create).getOrNull() ?: return
        if (runCatching { candidate.start(next) }.getOrDefault(false)) {
            port = candidate
        } else {
            runCatching(candidate::stop)
            runCatching { candidate.close() }
        }
    }

    private fun release() {
        val old = port
        port = null
        if (old != null) {
            runCatching(old::stop)
            runCatching { old.close() }
        }
    }

    override fun close() {
        closed = true
        release()
        desired = CallProgressTone.NONE
    }
}

internal fun callSignalPollInterval(phase: CallPhase?): Long = when (phase) {
    CallPhase.OUTGOING_DIALING,
    CallPhase.OUTGOING_RINGING,
    CallPhase.INCOMING_RINGING,
    CallPhase.NEGOTIATING,
    CallPhase.SECURING_MEDIA,
    -> 250L
    else -> 1_000L
}

internal suspend fun nextCallSignalPollInterval(readPhase: suspend () -> CallPhase?): Long =
    try {
        callSignalPollInterval(readPhase())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (expected: Exception) {
        1_000L
    }
