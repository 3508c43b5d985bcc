package com.taltavex.feature.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import com.taltavex.core.messaging.PendingMediaDraftStore
import com.taltavex.core.messaging.PendingMediaDraftStore.Phase
import com.taltavex.core.messaging.SecureAttachmentService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

// The capture steps of SecureVoiceComposer for holders kept outside its composition, as the
// DiscardCaptureAction, RequestCaptureAction and VoiceCaptureDisposable wrappers pass them. They
// run the same checks in the same order as the composer's local discardCapture, requestCapture and
// startCapture.

// Stops and forgets the recorder and clears the capture flags.
internal fun discardCapture(
    recorder: MutableState<AndroidVoiceRecorder?>,
    recording: MutableState<Boolean>,
    stopping: MutableState<Boolean>,
    permissionPending: MutableState<Boolean>,
    latestCaptureChanged: State<(Boolean) -> Unit>,
) {
    recorder.value?.close()
    recorder.value = null
    recording.value = false
    stopping.value = false
    permissionPending.value = false
    latestCaptureChanged.value(false)
}

// Refuses a request while anything is already in progress; starts at once with the microphone
// permission, otherwise asks for it through the launcher.
internal fun requestCapture(
    handle: PendingMediaDraftStore.UiHandle,
    lifecycle: Lifecycle,
    context: Context,
    latestEnabled: State<Boolean>,
    latestCall: State<Boolean>,
    recorder: MutableState<AndroidVoiceRecorder?>,
    recording: MutableState<Boolean>,
    stopping: MutableState<Boolean>,
    permissionPending: MutableState<Boolean>,
    launcher: MutableState<ActivityResultLauncher<String>?>,
    latestState: State<PendingMediaDraftStore.State>,
    state: PendingMediaDraftStore.State,
    failed: MutableState<Boolean>,
    scope: CoroutineScope,
    latestCaptureChanged: State<(Boolean) -> Unit>,
    service: SecureAttachmentService,
    beganAt: MutableLongState,
    elapsed: MutableLongState,
) {
    if (!latestEnabled.value || latestCall.value || !handle.available || recorder.value != null ||
        recording.value || stopping.value || permissionPending.value || launcher.value == null ||
        latestState.value.phase != Phase.IDLE ||
        !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    ) return
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        startCapture(
            handle, lifecycle, context, latestEnabled, latestCall, recorder, recording, stopping,
            state, failed, scope, latestCaptureChanged, service, beganAt, elapsed,
        )
    } else {
        permissionPending.value = true
        try {
            checkNotNull(launcher.value).launch(Manifest.permission.RECORD_AUDIO)
        } catch (e: Exception) {
            permissionPending.value = false
            failed.value = true
        }
    }
}

// Starts a recorder whose result is acted on only while it is still the current one and capture
// is still allowed; any other recorded audio is wiped.
private fun startCapture(
    handle: PendingMediaDraftStore.UiHandle,
    lifecycle: Lifecycle,
    context: Context,
    latestEnabled: State<Boolean>,
    latestCall: State<Boolean>,
    recorder: MutableState<AndroidVoiceRecorder?>,
    recording: MutableState<Boolean>,
    stopping: MutableState<Boolean>,
    state: PendingMediaDraftStore.State,
    failed: MutableState<Boolean>,
    scope: CoroutineScope,
    latestCaptureChanged: State<(Boolean) -> Unit>,
    service: SecureAttachmentService,
    beganAt: MutableLongState,
    elapsed: MutableLongState,
) {
    if (!handle.available || !latestEnabled.value || latestCall.value ||
        state.phase != Phase.IDLE || recorder.value != null ||
        !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED
    ) return
    failed.value = false
    lateinit var owner: AndroidVoiceRecorder
    owner = AndroidVoiceRecorder(context) { result ->
        if (recorder.value !== owner || !handle.available || latestCall.value ||
            !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            (result as? AndroidVoiceRecorder.Result.Recorded)?.encoded?.fill(0)
            if (recorder.value === owner) {
                recorder.value = null
                recording.value = false
                stopping.value = false
                latestCaptureChanged.value(false)
            }
            return@AndroidVoiceRecorder
        }
        recorder.value = null
        recording.value = false
        stopping.value = false
        when (result) {
            is AndroidVoiceRecorder.Result.Recorded -> {
                val input = WipingVoiceInput(result.encoded)
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    prepareCaptureDraft(service, handle, input, failed)
                }
            }
            AndroidVoiceRecorder.Result.Failed -> failed.value = true
            AndroidVoiceRecorder.Result.Cancelled -> Unit
        }
        latestCaptureChanged.value(false)
    }
    recorder.value = owner
    if (owner.start()) {
        beganAt.longValue = SystemClock.elapsedRealtime()
        elapsed.longValue = 0L
        recording.value = true
        latestCaptureChanged.value(true)
    } else {
        owner.close()
        recorder.value = null
        failed.value = true
        latestCaptureChanged.value(false)
    }
}
