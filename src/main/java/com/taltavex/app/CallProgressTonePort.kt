/*
 * Plays a progress tone; start reports success, stop halts, close disposes.
 */
package com.taltavex.app

internal interface CallProgressTonePort : AutoCloseable {
    fun start(tone: CallProgressTone): Boolean
    fun stop()
}
