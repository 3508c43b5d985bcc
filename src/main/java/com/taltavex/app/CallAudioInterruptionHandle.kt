/*
 * Pairs an interruption state stream with a resume action, returning whatever that action reports.
 */
package com.taltavex.app

import kotlinx.coroutines.flow.StateFlow

internal class CallAudioInterruptionHandle(
    val state: StateFlow<CallAudioInterruption>,
    private val request: () -> Boolean,
) {
    fun resume(): Boolean = request()
}
