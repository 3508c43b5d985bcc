/*
 * Wraps speaker write and read callbacks behind one lock, returning false or null instead of
 * throwing and after close. capture hands out the single shared handle only while open.
 */
package com.taltavex.app

class CallSpeakerLease(
    private val write: (Boolean) -> Boolean,
    private val read: () -> Boolean?,
) : AutoCloseable {
    private val lock = Any()
    private var closed = false
    private val handle = CallSpeakerHandle(this)

    fun capture(): CallSpeakerHandle? = synchronized(lock) {
        if (closed) return@synchronized null
        handle
    }

    fun setEnabled(enabled: Boolean): Boolean = synchronized(lock) {
        if (closed) return@synchronized false
        runCatching { write(enabled) }.getOrDefault(false)
    }

    fun enabled(): Boolean? = synchronized(lock) {
        if (closed) return@synchronized null
        runCatching(read).getOrNull()
    }

    override fun close() {
        // Closing only sets the flag; handles captured earlier remain but become inert.
        synchronized(lock) { closed = true }
    }
}
