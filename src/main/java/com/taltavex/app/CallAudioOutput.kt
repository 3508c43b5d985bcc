/*
 * An audio output device with a numeric id and a kind; equality compares both fields.
 */
package com.taltavex.app

internal data class CallAudioOutput(val id: Int, val kind: CallAudioOutputKind)
