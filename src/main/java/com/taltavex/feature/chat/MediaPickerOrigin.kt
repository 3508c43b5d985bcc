/*
 * Keeps a single origin across a picker launch. capture refuses a second or inactive origin, and
 * consume returns it once, only if it is still active.
 */
package com.taltavex.feature.chat

class MediaPickerOrigin<T : Any>(private val active: (T) -> Boolean) {
    private var pending: T? = null

    fun capture(origin: T): Boolean {
        if (pending != null || !active(origin)) return false
        pending = origin
        return true
    }

    fun consume(): T? {
        val candidate = pending
        pending = null
        return candidate?.takeIf(active)
    }

    fun clear() {
        pending = null
    }
}
