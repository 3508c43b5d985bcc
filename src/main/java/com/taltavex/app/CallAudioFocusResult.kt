/*
 * Outcomes of a focus request: resume() gains on GRANTED, waits on DELAYED, fails on FAILED.
 */
package com.taltavex.app

internal enum class CallAudioFocusResult { GRANTED, DELAYED, FAILED }
