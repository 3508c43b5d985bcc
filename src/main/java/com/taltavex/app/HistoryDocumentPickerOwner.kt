/*
 * Holds at most one pending picker request. It accepts a request only while open and current, and
 * hands it out once. Any request dropped by consume or close goes to onDiscard.
 */
package com.taltavex.app

internal class HistoryDocumentPickerOwner<T : Any>(
    private val onDiscard: (T) -> Unit = {},
    private val current: () -> Boolean
) {

    private var closed = false
    private var pending: T? = null

    @Synchronized
    fun capture(request: T): Boolean {
        if (closed || pending != null || !current()) return false
        pending = request
        return true
    }

    @Synchronized
    fun consume(): T? {
        val request = pending
        pending = null
        if (request == null) return null
        // A request captured while current may have gone stale since, so it is discarded rather
        // than returned.
        if (closed || !current()) {
            onDiscard(request)
            return null
        }
        return request
    }

    @Synchronized
    fun close() {
        closed = true
        pending?.let(onDiscard)
        pending = null
    }
}
