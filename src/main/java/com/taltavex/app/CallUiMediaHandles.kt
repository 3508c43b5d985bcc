/*
 * Groups the media, speaker and optional audio-interruption handles for one call id and
 * generation.
 */
package com.taltavex.app

import com.taltavex.core.calls.CallId
import com.taltavex.core.calls.CallMediaPresentation

internal data class CallUiMediaHandles(
    val callId: CallId,
    val callGeneration: Long,
    val media: CallMediaPresentation.Handle?,
    val speaker: CallSpeakerHandle?,
    val audioInterruption: CallAudioInterruptionHandle? = null
)
