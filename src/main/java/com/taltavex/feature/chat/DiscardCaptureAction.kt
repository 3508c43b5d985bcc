/*
 * Packages the recorder holder, the three capture flags and the latest capture callback into a ()
 * -> Unit, so a caller can hand out one object that passes those same state holders to
 * discardCapture on each call.
 */
package com.taltavex.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class DiscardCaptureAction(
    private val recorder: MutableState<AndroidVoiceRecorder?>,
    private val recording: MutableState<Boolean>,
    private val stopping: MutableState<Boolean>,
    private val permissionPending: MutableState<Boolean>,
    private val latestCaptureChanged: State<(Boolean) -> Unit>
) : () -> Unit {

    override fun invoke() {
        discardCapture(
            recorder = recorder,
            recording = recording,
            stopping = stopping,
            permissionPending = permissionPending,
            latestCaptureChanged = latestCaptureChanged
        )
    }
}
