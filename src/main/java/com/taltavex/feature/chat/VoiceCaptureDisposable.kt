/*
 * Acts as the cleanup result of a DisposableEffect. When the effect is disposed, it discards any
 * capture through the shared recorder and flag holders, detaches the lifecycle observer,
 * unregisters the permission launcher and clears the shared launcher holder. It closes the draft
 * handle last.
 */
package com.taltavex.feature.chat

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.taltavex.core.messaging.PendingMediaDraftStore

internal class VoiceCaptureDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val launcher: ActivityResultLauncher<String>,
    private val handle: PendingMediaDraftStore.UiHandle,
    private val recorder: MutableState<AndroidVoiceRecorder?>,
    private val recording: MutableState<Boolean>,
    private val stopping: MutableState<Boolean>,
    private val permissionPending: MutableState<Boolean>,
    private val latestCaptureChanged: State<(Boolean) -> Unit>,
    private val launcherState: MutableState<ActivityResultLauncher<String>?>
) : DisposableEffectResult {

    override fun dispose() {
        // Runs first, while the recorder holder and flags are still set up.
        discardCapture(
            recorder = recorder,
            recording = recording,
            stopping = stopping,
            permissionPending = permissionPending,
            latestCaptureChanged = latestCaptureChanged
        )
        lifecycle.removeObserver(observer)
        launcher.unregister()
        // After this, code that reads launcherState sees null instead of the launcher that was
        // just unregistered.
        launcherState.value = null
        // Closed only after every other part has been torn down.
        handle.close()
    }
}
