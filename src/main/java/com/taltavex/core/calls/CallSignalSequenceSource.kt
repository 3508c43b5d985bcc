package com.taltavex.core.calls

/**
 * Internal to this module; each call reserves the next sender-side sequence rather than reading
 * one.
 */
fun interface CallSignalSequenceSource {
    /**
     * Reserves and returns the next sender-side sequence.
     */
    fun reserve(): Long
}
