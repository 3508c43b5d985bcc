/*
 * Tracks the call camera's availability, facing and switch progress as a StateFlow, and runs one
 * switch at a time through the injected request callback. Every change happens under one lock.
 * switch marks the state as switching and applies the asynchronous result only when it belongs to
 * the newest attempt. After close, every method does nothing and the state reads unavailable with
 * null facing.
 */
package com.taltavex.core.calls

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class CallCameraControl(
    initialFront: Boolean,
    private val request: ((Boolean?) -> Unit) -> Unit,
) : AutoCloseable {
    private val mutable = MutableStateFlow(CallCameraState(true, initialFront))
    val state: StateFlow<CallCameraState> = mutable.asStateFlow()
    private var closed = false
    private var attempt = 0L
    private val lock = Any()

    fun switch(): Boolean = synchronized(lock) {
        if (closed) return false
        val current = mutable.value
        if (!current.available || current.switching) return false
        // Each attempt gets a new token, and close also increments attempt, so a late result from
        // an earlier switch or one arriving after close is dropped.
        val token = ++attempt
        mutable.value = current.copy(switching = true, failed = false)
        try {
            request { front ->
                synchronized(lock) {
                    // Ignore results of superseded or already finished switch attempts.
                    if (closed || attempt != token || !mutable.value.switching) return@synchronized
                    // A null result marks the switch failed and keeps the previous facing; for
                    // example, front=false sets frontFacing to false and clears failed.
                    mutable.value = mutable.value.copy(
                        frontFacing = front ?: mutable.value.frontFacing,
                        switching = false,
                        failed = front == null,
                    )
                }
            }
            true
        } catch (_: Exception) {
            // If request throws, switching is cleared so the next switch is not refused.
            mutable.value = mutable.value.copy(switching = false, failed = true)
            false
        }
    }

    fun setInterrupted(interrupted: Boolean): Unit = synchronized(lock) {
        if (closed) return
        mutable.value = mutable.value.copy(available = !interrupted)
    }

    fun captureFailed(): Unit = synchronized(lock) {
        if (closed) return
        mutable.value = mutable.value.copy(available = false, switching = false, failed = true)
    }

    fun sharedSwitch(frontFacing: Boolean?, switching: Boolean, failed: Boolean): Unit = synchronized(lock) {
        if (closed) return
        mutable.value = mutable.value.copy(
            frontFacing = frontFacing ?: mutable.value.frontFacing,
            switching = switching,
            failed = failed,
        )
    }

    override fun close() = synchronized(lock) {
        closed = true
        attempt += 1
        mutable.value = CallCameraState(false, null)
    }
}
