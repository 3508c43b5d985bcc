/*
 * Bundles every input that requestCapture takes into a () -> Unit, so UI code can pass one stable
 * callback. The held MutableState and MutableLongState objects are shared holders, so writes made
 * through them reach every other holder of the same objects. Both a fixed State snapshot and a
 * State wrapper for the latest value are kept.
 */
package com.taltavex.feature.chat

import android.content.Context

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle

import com.taltavex.core.messaging.PendingMediaDraftStore
import com.taltavex.core.messaging.SecureAttachmentService

import kotlinx.coroutines.CoroutineScope

/**
 * state is the value captured when this object was built and does not change afterwards.
 * latestState, latestEnabled, latestCall and latestCaptureChanged are State wrappers, so reading
 * them yields whatever they hold at that moment.
 */
internal class RequestCaptureAction(
    private val handle: PendingMediaDraftStore.UiHandle,
    private val lifecycle: Lifecycle,
    private val context: Context,
    private val latestEnabled: State<Boolean>,
    private val latestCall: State<Boolean>,
    private val recorder: MutableState<AndroidVoiceRecorder?>,
    private val recording: MutableState<Boolean>,
    private val stopping: MutableState<Boolean>,
    private val permissionPending: MutableState<Boolean>,
    private val launcher: MutableState<ActivityResultLauncher<String>?>,
    private val latestState: State<PendingMediaDraftStore.State>,
    private val state: PendingMediaDraftStore.State,
    private val failed: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val latestCaptureChanged: State<(Boolean) -> Unit>,
    private val service: SecureAttachmentService,
    private val beganAt: MutableLongState,
    private val elapsed: MutableLongState
) : () -> Unit {

    /**
     * Every invocation calls requestCapture again with the same references. Repeated taps
     * therefore share one recorder holder and one set of flags.
     */
    override fun invoke() {
        requestCapture(
            handle = handle,
            lifecycle = lifecycle,
            context = context,
            latestEnabled = latestEnabled,
            latestCall = latestCall,
            recorder = recorder,
            recording = recording,
            stopping = stopping,
            permissionPending = permissionPending,
            launcher = launcher,
            latestState = latestState,
            state = state,
            failed = failed,
            scope = scope,
            latestCaptureChanged = latestCaptureChanged,
            service = service,
            beganAt = beganAt,
            elapsed = elapsed
        )
    }
}
