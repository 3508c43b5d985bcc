package com.taltavex.app

/**
 * Wakes the content work signal without suspending, so it can be called outside coroutines.
 */
internal fun wakeContentSignal(signal: RuntimeContentWorkSignal) {
    signal.wake()
}
