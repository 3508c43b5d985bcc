package com.taltavex.core.calls

/** Receives call state snapshots. */
fun interface CallStateObserver {
    /**
     * Each snapshot has already passed CallState's init checks, so observers need not recheck
     * them.
     */
    fun onStateChanged(state: CallState)
}
