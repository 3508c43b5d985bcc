/*
 * Holds one player at a time behind a Ticket, so callbacks from a replaced, detached or failed
 * player are ignored, and reports each state change to the callback until close. attach releases
 * any previous player and resets state. prepared may start playback once per session, and only if
 * the session was in the foreground from construction onward. Any exception from start or pause
 * goes through failed, which releases the player and reports a failed state. close releases the
 * player without notifying.
 */
package com.taltavex.feature.chat

/** Owns at most one video player at a time and reports its playback state. */
class SecureVideoPlaybackSession(
    private var foreground: Boolean,
    private val changed: (State) -> Unit,
) {
    interface Player {
        fun start()
        fun pause()
        fun release()
    }

    class Ticket(internal val player: Player)

    data class State(val prepared: Boolean = false, val playing: Boolean = false, val failed: Boolean = false)

    private var state = State()
    private var current: Ticket? = null
    private var closed = false
    /**
     * Cleared by the first accepted prepared call or by any move to the background, so later
     * players never autoplay.
     */
    private var initialAutoplayAllowed = foreground

    fun attach(player: Player): Ticket {
        check(!closed)
        current?.let { previous ->
            current = null
            previous.player.release()
        }
        val ticket = Ticket(player)
        current = ticket; update(State())
        return ticket
    }

    fun prepared(ticket: Ticket) {
        // A repeated prepared report for the same ticket is ignored because state.prepared is
        // already true.
        if (!owns(ticket) || state.prepared) return
        update(State(prepared = true))
        val autoplay = initialAutoplayAllowed && foreground
        initialAutoplayAllowed = false
        if (autoplay) play(ticket)
    }

    fun completed(ticket: Ticket): Boolean {
        if (!owns(ticket)) return false
        update(state.copy(playing = false))
        return true
    }

    fun failed(ticket: Ticket) {
        if (!owns(ticket)) return
        current = null
        try { ticket.player.release() } finally { update(State(failed = true)) }
    }

    fun setForeground(value: Boolean) {
        foreground = value
        if (!value) initialAutoplayAllowed = false
        // Returning to the foreground never resumes playback; only moving to the background while
        // playing pauses.
        if (value || !state.playing) return
        val ticket = current ?: return
        try { ticket.player.pause(); update(state.copy(playing = false)) } catch (_: Exception) { failed(ticket) }
    }

    fun toggle() {
        val ticket = current ?: return
        if (!foreground || !state.prepared || closed) return
        if (!state.playing) play(ticket) else try {
            ticket.player.pause(); update(state.copy(playing = false))
        } catch (_: Exception) { failed(ticket) }
    }

    fun detach(ticket: Ticket) {
        if (!owns(ticket)) return
        current = null
        try { ticket.player.release() } finally { update(State()) }
    }

    fun close() {
        if (closed) return
        closed = true
        current?.let { ticket -> current = null; ticket.player.release() }
    }

    private fun owns(ticket: Ticket) = !closed && current === ticket

    private fun play(ticket: Ticket) {
        if (!owns(ticket) || !foreground) return
        try {
            ticket.player.start(); update(state.copy(playing = true))
        } catch (_: Exception) { failed(ticket) }
    }

    private fun update(value: State) {
        state = value
        if (!closed) changed(value)
    }
}
