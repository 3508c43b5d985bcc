package com.taltavex.core.calls

/**
 * Applies local media state changes through [write]. When a write fails, the gate falls back to an
 * interrupted state and records the failure type.
 */
internal class CallLocalMediaGate(
    initialInterrupted: Boolean,
    initialUserMuted: Boolean = false,
    private val write: (CallLocalMediaState) -> Boolean,
) : AutoCloseable {
    var state: CallLocalMediaState = CallLocalMediaState(
        userMuted = initialUserMuted,
        interrupted = initialInterrupted,
    )
        private set

    var failureType: String? = null
        private set

    private var closed = false

    fun initialize(): Boolean = apply(state)

    fun mute(muted: Boolean): Boolean = apply(state.copy(userMuted = muted))

    fun interrupt(held: Boolean): Boolean = apply(state.copy(interrupted = held))

    /**
     * Once closed, this returns false without writing. If the write succeeds, state advances. If
     * it returns false or throws, state becomes the requested one with interrupted forced on.
     */
    private fun apply(next: CallLocalMediaState): Boolean {
        if (closed) {
            return false
        }
        val result = runCatching { write(next) }
        if (result.getOrDefault(false)) {
            state = next
            return true
        }
        // A write that returns false without throwing is recorded as NATIVE_FALSE.
        failureType = result.exceptionOrNull()?.javaClass?.simpleName ?: "NATIVE_FALSE"
        // Fall back to an interrupted state and make a best-effort attempt to apply it.
        state = next.copy(interrupted = true)
        // The result of this retry is ignored, and state stays interrupted even if it fails.
        runCatching { write(state) }
        return false
    }

    override fun close() {
        closed = true
    }
}
