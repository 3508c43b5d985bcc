/*
 * Guards a one-way DORMANT, ACTIVE, STOPPED lifecycle under one monitor, so activate and stop
 * never interleave.
 */
package com.taltavex.app

/** Starts owned work at most once; once stopped it cannot be activated again. */
class CallRuntimeActivation(
    private val startOwnedWork: () -> Unit,
    private val stopIntake: () -> Unit,
) {
    private enum class State { DORMANT, ACTIVE, STOPPED }

    private val monitor = Any()
    private var state = State.DORMANT

    fun activate(): Boolean = synchronized(monitor) {
        when (state) {
            State.ACTIVE -> true
            State.STOPPED -> false
            State.DORMANT -> {
                state = State.ACTIVE
                // State becomes ACTIVE before startOwnedWork runs, so a reentrant activate on the
                // same thread returns true; if the work throws, the runtime is stopped, intake
                // halted and the error rethrown.
                try {
                    startOwnedWork()
                    true
                } catch (failure: Throwable) {
                    state = State.STOPPED
                    stopIntake()
                    throw failure
                }
            }
        }
    }

    val isActive: Boolean
        get() = synchronized(monitor) { state == State.ACTIVE }

    fun stop() = synchronized(monitor) {
        // Only the first move to STOPPED calls stopIntake.
        if (state != State.STOPPED) {
            state = State.STOPPED
            stopIntake()
        }
    }
}
