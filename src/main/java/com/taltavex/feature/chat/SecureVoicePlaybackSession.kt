/*
 * Holds one player at a time for voice-note playback and reports each state change through the
 * callback. attach returns a Ticket, and prepared, completed, failed and detach act only while
 * that ticket is current, so late events from a replaced player are ignored. An exception from
 * start, pause or changeSpeed releases the player and leaves a failed state. The chosen speed
 * survives every reset. After close, the session releases its player and stops reporting.
 */
package com.taltavex.feature.chat

class SecureVoicePlaybackSession(
    private var foreground: Boolean,
    private val changed: (State) -> Unit,
) {
    interface Player {
        fun start(speed: Float)
        fun pause()
        fun changeSpeed(speed: Float)
        fun release()
    }

    data class State(
        val prepared: Boolean = false,
        val playing: Boolean = false,
        val failed: Boolean = false,
        val speed: Float = 1f,
    )

    class Ticket internal constructor(internal val player: Player)

    private var state = State()
    private var current: Ticket? = null
    private var closed = false

    fun attach(player: Player): Ticket {
        check(!closed)
        val old = current
        // current is cleared before the old player is released, so any callback raised during
        // release fails the ownership check.
        current = null
        old?.player?.release()
        val ticket = Ticket(player)
        current = ticket
        update(State(speed = state.speed))
        return ticket
    }

    fun prepared(ticket: Ticket) {
        // The prepared flag is set only once, so a repeated signal during playback does not mark
        // it stopped.
        if (owns(ticket) && !state.prepared) update(state.copy(prepared = true, playing = false))
    }

    fun completed(ticket: Ticket) {
        if (owns(ticket)) update(state.copy(playing = false))
    }

    fun failed(ticket: Ticket) {
        if (!owns(ticket)) return
        current = null
        try {
            ticket.player.release()
        } finally {
            // The failure is still reported if release throws, and current is already cleared.
            update(State(failed = true, speed = state.speed))
        }
    }

    fun toggle() {
        val ticket = current ?: return
        if (closed || !foreground || !state.prepared) return
        try {
            if (state.playing) ticket.player.pause() else ticket.player.start(state.speed)
            update(state.copy(playing = !state.playing))
        } catch (_: Exception) {
            failed(ticket)
        }
    }

    fun cycleSpeed() {
        if (closed) return
        // Speeds cycle from 1 to 1.5 to 2 and back to 1. Any other value, such as 1.25, goes to 1.
        val next = when (state.speed) {
            1f -> 1.5f
            1.5f -> 2f
            else -> 1f
        }
        try {
            // A paused player only records the new speed, which start receives on the next toggle.
            if (state.playing) current?.player?.changeSpeed(next)
            update(state.copy(speed = next))
        } catch (_: Exception) {
            current?.let(::failed)
        }
    }

    fun setForeground(value: Boolean) {
        foreground = value
        // Going to the background pauses playback, but returning to the foreground never resumes
        // it.
        if (!value && state.playing) {
            val ticket = current ?: return
            try {
                ticket.player.pause()
                update(state.copy(playing = false))
            } catch (_: Exception) {
                failed(ticket)
            }
        }
    }

    fun detach(ticket: Ticket) {
        if (!owns(ticket)) return
        current = null
        try {
            ticket.player.release()
        } finally {
            update(State(speed = state.speed))
        }
    }

    fun close() {
        if (closed) return
        closed = true
        val ticket = current
        current = null
        ticket?.player?.release()
    }

    private fun owns(ticket: Ticket): Boolean = !closed && current == ticket

    private fun update(value: State) {
        state = value
        if (!closed) changed(value)
    }
}
