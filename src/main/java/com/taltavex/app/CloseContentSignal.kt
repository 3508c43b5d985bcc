/*
 * Closes the runtime content work signal and suspends until close returns.
 */
package com.taltavex.app

internal suspend fun closeContentSignal(signal: RuntimeContentWorkSignal) {
    signal.close()
}
