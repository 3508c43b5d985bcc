/*
 * Draws the call interface for one runtime identity on top of the app's content and hands that
 * content the actions that start calls. The host collects the operation owner's snapshot and
 * compares its runtime identity with the binding's. When they match and a call is live, it draws
 * either a ringing panel or the live call screen, and it shows any failure in a dialog. Every
 * action that needs media first passes through withCallPermissions. That function parks the action
 * in permissionAction while the system permission request is open, and the launcher callback
 * either runs it or records a permission failure. An answer requested from a notification takes
 * the same permission path once the snapshot shows this runtime ringing.
 */
package com.taltavex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.widget.FrameLayout
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.taltavex.core.calls.CallId
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.CallMediaPresentation
import com.taltavex.core.calls.CallPhase
import com.taltavex.core.calls.CallState
import com.taltavex.core.designsystem.LocalRavenLanguage
import com.taltavex.core.designsystem.RavenAvatar
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws the call screen over content while a call is live (any phase but idle) and hands content
 * the bindings that start calls. incomingSurface is set only by the incoming-call activity, which
 * finishes through onIncomingActionFinished once its call is declined or reset.
 */
@Composable
internal fun RavenCallUiHost(
    binding: CallUiPresentationBinding,
    callUi: RavenCallUiViewModel,
    incomingSurface: IncomingCallSurfaceLease? = null,
    answerPending: Boolean = false,
    onAnswerConsumed: () -> Unit = {},
    onIncomingActionFinished: () -> Unit = {},
    content: @Composable (RavenCallUiBindings) -> Unit,
) {
    val operations = callUi.operations
    val context = LocalContext.current
    val language = LocalRavenLanguage.current
    // The snapshot is kept as a State, not only as its value. Lambdas that run later, such as
    // accept after a permission prompt, can then read the newest generation through
    // snapshot.value.
    val snapshot = operations.state.collectAsState()
    val presented = snapshot.value
    // Identity is compared by reference, as the owner binds it.
    val current = presented.runtimeIdentity === binding.identity
    val actionRunning = presented.busy
    val callState = presented.callState
    val phase = callState?.phase
    // Holds a single pending request: the permissions asked for and the action waiting on them. A
    // second request made before the result arrives replaces the first, so only the last action
    // can run.
    val permissionAction = remember { mutableStateOf<Pair<Array<String>, () -> Unit>?>(null) }
    val permissionError = remember { mutableStateOf<CallUiFailure?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        val pending = permissionAction.value
        // Cleared before the action runs, so a later permission result cannot run the same action
        // a second time.
        permissionAction.value = null
        // Every permission that was asked for must come back true. For example, asking for
        // RECORD_AUDIO and CAMERA and getting CAMERA=false sets PERMISSIONS_REQUIRED, and the
        // action is dropped. A result with no pending action gives the same failure.
        if (pending != null && pending.first.all { granted[it] == true }) {
            pending.second()
        } else {
            permissionError.value = CallUiFailure(CallUiFailureKind.PERMISSIONS_REQUIRED)
        }
    }

    // Keyed on the owner, so observation opens once for each owner and closes when the host leaves
    // composition or the owner changes.
    LaunchedEffect(operations) { observeUntilCancelled(operations) }

    // Re-runs whenever the pending flag, the identity match or the call state changes, so a
    // notification answer waits until the snapshot shows this runtime ringing. When the
    // incoming-call activity hosts, the ringing call must also match the call id of its surface.
    LaunchedEffect(answerPending, current, callState) {
        if (answerPending && current && callState != null && phase == CallPhase.INCOMING_RINGING &&
            (incomingSurface == null || incomingSurface.callId == callState.callId)
        ) {
            consumeNotificationAnswer(
                onAnswerConsumed,
                callState,
                snapshot,
                binding,
                operations,
                current,
                actionRunning,
                permissionLauncher,
                permissionAction,
                context
            )
        }
    }

    // The mode decides which permissions are needed: AUDIO needs only the microphone, while
    // AUDIO_VIDEO also needs the camera.
    val start = { peer: String, mode: CallMediaMode ->
        withCallPermissions(current, actionRunning, permissionLauncher, permissionAction, context, mode) {
            operations.start(binding.identity, peer, mode)
        }
    }
    // callInProgress is false for TERMINATED, yet the overlay below still draws a terminated call
    // so its end reason and resume control stay visible.
    val calls = RavenCallUiBindings(
        callsAvailable = current && presented.callsAvailable,
        callInProgress = phase != null && phase != CallPhase.IDLE && phase != CallPhase.TERMINATED,
        startVoiceCall = { start(it, CallMediaMode.AUDIO) },
        startVideoCall = { start(it, CallMediaMode.AUDIO_VIDEO) },
    )

    Box(modifier = Modifier.fillMaxSize()) {
        content(calls)
        val callId = callState?.callId
        if (current && callId != null && phase != null && phase != CallPhase.IDLE) {
            // Captured at composition and passed to reject and reset, so the owner can match the
            // tap against the call generation the user saw.
            val generation = presented.callGeneration
            if (phase == CallPhase.INCOMING_RINGING) {
                IncomingCallPanel(
                    video = callState.mediaMode == CallMediaMode.AUDIO_VIDEO,
                    peerName = callState.peerAccountId?.value.orEmpty(),
                    onAccept = {
                        withCallPermissions(
                            current,
                            actionRunning,
                            permissionLauncher,
                            permissionAction,
                            context,
                            callState.mediaMode ?: CallMediaMode.AUDIO
                        ) {
                            // Reads the generation when accept actually runs, which may come after
                            // a permission prompt, rather than the value captured at composition.
                            binding.accept(operations, callId, snapshot.value.callGeneration)
                        }
                    },
                    onDecline = {
                        operations.reject(binding.identity, callId, generation)
                        if (incomingSurface != null) onIncomingActionFinished()
                    },
                )
            } else {
                LiveCallScreen(
                    binding = binding,
                    operations = operations,
                    presented = presented,
                    callId = callId,
                    onReset = {
                        operations.reset(binding.identity, callId, generation)
                        if (incomingSurface != null) onIncomingActionFinished()
                    },
                )
            }
        }
        // A local permission failure takes priority over the owner's error, and the owner's error
        // is shown only to the current runtime. Dismissing clears both, so a pending owner error
        // can appear right after a permission error is closed.
        val failure = permissionError.value ?: presented.error?.takeIf { current }
        if (failure != null) {
            AlertDialog(
                onDismissRequest = {},
                text = { Text(RavenUiText.failure(failure, language)) },
                confirmButton = {
                    TextButton(onClick = {
                        permissionError.value = null
                        operations.clearError(binding.identity)
                    }) { Text(RavenUiText.DISMISS.text(language)) }
                },
                containerColor = RavenColors.surface,
            )
        }
    }
}

/** Accepts through the owner under the binding's identity. */
internal fun CallUiPresentationBinding.accept(
    operations: CallUiOperationOwner,
    callId: CallId,
    expectedGeneration: Long,
) = operations.accept(identity, callId, expectedGeneration)

/**
 * Runs action at once when the microphone (and, for video, the camera) is granted; otherwise asks
 * for the missing permissions and runs it only if all are granted. Nothing runs for a stale
 * runtime or while another action is running.
 */
internal fun withCallPermissions(
    current: Boolean,
    actionRunning: Boolean,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissionAction: MutableState<Pair<Array<String>, () -> Unit>?>,
    context: Context,
    mediaMode: CallMediaMode,
    action: () -> Unit,
) {
    // Returns with no prompt and no error, so taps on a stale runtime or during a busy action are
    // ignored silently.
    if (!current || actionRunning) return
    val required = if (mediaMode == CallMediaMode.AUDIO_VIDEO) {
        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    } else {
        arrayOf(Manifest.permission.RECORD_AUDIO)
    }
    // Only the permissions not yet granted are requested. A video call with the microphone already
    // granted asks for CAMERA alone, and the result check then covers only CAMERA.
    val missing = required.filter {
        context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
    }.toTypedArray()
    if (missing.isEmpty()) {
        action()
    } else {
        // Stored before launching so that the launcher callback finds the action waiting when the
        // result arrives.
        permissionAction.value = missing to action
        permissionLauncher.launch(missing)
    }
}

/**
 * Full-screen ringing panel that covers the content; its title picks the video or voice text from
 * the call's media mode.
 */
@Composable
private fun IncomingCallPanel(
    video: Boolean,
    peerName: String,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    val language = LocalRavenLanguage.current
    Surface(modifier = Modifier.fillMaxSize(), color = RavenColors.background) {
        Column(
            modifier = Modifier.safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                (if (video) RavenUiText.INCOMING_VIDEO else RavenUiText.INCOMING_AUDIO).text(language),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(peerName, style = MaterialTheme.typography.titleMedium)
            Text(RavenUiText.INCOMING_EXPLANATION.text(language), style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Button(onClick = onDecline) { Text(RavenUiText.DECLINE.text(language)) }
                Button(onClick = onAccept) { Text(RavenUiText.ACCEPT.text(language)) }
            }
        }
    }
}

/**
 * Screen for every live phase except ringing: dialing, negotiation, active media and the
 * terminated summary with its resume action.
 */
@Composable
private fun LiveCallScreen(
    binding: CallUiPresentationBinding,
    operations: CallUiOperationOwner,
    presented: CallUiSnapshot,
    callId: CallId,
    onReset: () -> Unit,
) {
    val language = LocalRavenLanguage.current
    // The host calls this only after reading callId from a non-null callState in the same
    // snapshot.
    val callState = checkNotNull(presented.callState)
    val phase = callState.phase
    val generation = presented.callGeneration
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Media handles belong to one call id and generation, so they are captured again for each.
    val handles = remember(callId, generation) { mutableStateOf<CallUiMediaHandles?>(null) }
    // A missing runtime yields null handles, and then the microphone, camera and audio route
    // controls do nothing.
    LaunchedEffect(binding.runtime, callId, generation) {
        handles.value = binding.runtime?.captureCallUiMediaHandles(callId, generation)
    }
    // Reset to empty whenever the connect time changes; an empty text hides the duration.
    val duration = remember(presented.connectedAtElapsedMillis) { mutableStateOf("") }
    val connectedAt = presented.connectedAtElapsedMillis
    // Once the call is TERMINATED the effect leaves composition, the ticking stops and the last
    // duration stays on screen.
    if (connectedAt != null && phase != CallPhase.TERMINATED) {
        LaunchedEffect(lifecycle, connectedAt) {
            tickDurationWhileStarted(lifecycle, connectedAt, duration)
        }
    }
    // The add-participant control's dialog: a username, invited to a conference grown from this call.
    val inviteOpen = remember(callId) { mutableStateOf(false) }
    val invitee = remember(callId) { mutableStateOf("") }
    val inviteFailure = remember(callId) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val media = handles.value?.media
    val speaker = handles.value?.speaker
    // Both toggles are read from the media when the handles change. A tap flips the local value
    // only when the setter returns true, so a refused change leaves the button as it was.
    val muted = remember(handles.value) { mutableStateOf(media?.microphoneMuted() == true) }
    val speakerOn = remember(handles.value) { mutableStateOf(speaker?.enabled() == true) }
    // Null for a call without handles yet, so the camera reads as unavailable and not switching.
    val camera = media?.cameraState?.collectAsState()?.value
    // The host routes INCOMING_RINGING to the panel and never draws IDLE, so the last branch only
    // makes the when exhaustive.
    val status = when (phase) {
        CallPhase.OUTGOING_DIALING -> RavenUiText.CALLING.text(language)
        CallPhase.OUTGOING_RINGING -> RavenUiText.RINGING.text(language)
        CallPhase.NEGOTIATING -> RavenUiText.NEGOTIATING.text(language)
        CallPhase.SECURING_MEDIA -> RavenUiText.SECURING_MEDIA.text(language)
        CallPhase.ACTIVE -> RavenUiText.MEDIA_ACTIVE.text(language)
        CallPhase.TERMINATED -> RavenUiText.endReason(callState.endReason, language)
        CallPhase.IDLE, CallPhase.INCOMING_RINGING -> RavenUiText.SECURE_CALL.text(language)
    }
    RavenVideoCallScreen(
        model = RavenVideoCallScreenModel(
            peerName = callState.peerAccountId?.value.orEmpty(),
            peerAccountId = callState.peerAccountId?.value,
            status = status,
            duration = duration.value.takeIf { it.isNotEmpty() },
            // Media is live once the call is active, a voice call's too: its microphone and audio
            // route controls work then, and its peer's avatar stands where video would.
            mediaVisible = phase == CallPhase.ACTIVE,
            cameraAvailable = camera?.available == true,
            cameraSwitching = camera?.switching == true,
            frontFacing = camera?.frontFacing,
            muted = muted.value,
            speaker = speakerOn.value,
        ),
        onHangup = { operations.hangup(binding.identity, callId, generation) },
        onMicrophone = {
            if (media?.setMicrophoneMuted(!muted.value) == true) muted.value = !muted.value
        },
        onCamera = { media?.switchCamera() },
        onAudioRoute = {
            if (speaker?.setEnabled(!speakerOn.value) == true) speakerOn.value = !speakerOn.value
        },
        onResume = if (phase == CallPhase.TERMINATED) onReset else null,
        onAddParticipant = if (phase == CallPhase.ACTIVE && binding.runtime?.conferenceState != null) {
            { inviteOpen.value = true }
        } else {
            // Adding a participant is offered only on an active call whose runtime exposes
            // conference state.
            null
        },
        remoteVideo = {
            if (callState.mediaMode == CallMediaMode.AUDIO_VIDEO) {
                // A voice call shows the peer's avatar in the remote area and leaves the local
                // area empty.
                media?.let { CallVideo(it, local = false) }
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { RavenAvatar(callState.peerAccountId?.value.orEmpty(), 112.dp) }
            }
        },
        localVideo = { if (callState.mediaMode == CallMediaMode.AUDIO_VIDEO) media?.let { CallVideo(it, local = true) } },
    )
    if (inviteOpen.value) {
        AlertDialog(
            onDismissRequest = { inviteOpen.value = false },
            title = { Text(RavenUiText.INVITE_PARTICIPANT.text(language)) },
            text = {
                Column {
                    // Input is cut to 65 characters, so longer pasted text is truncated rather
                    // than rejected.
                    OutlinedTextField(
                        value = invitee.value,
                        onValueChange = { invitee.value = it.take(65) },
                        label = { Text(ravenText("Ім'я користувача", "Имя пользователя", "Username")) },
                        singleLine = true,
                        modifier = Modifier.testTag("conference-invitee"),
                    )
                    inviteFailure.value?.let { Text(it, color = RavenColors.critical) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        inviteFailure.value = null
                        scope.launch {
                            // Cancellation is rethrown so that leaving composition, which cancels
                            // the remembered scope, stops the invite quietly. Any other failure
                            // keeps the dialog open and shows its message, or the fixed code when
                            // there is no message.
                            try {
                                // Trims whitespace and one leading "@", so "  @alice " sends
                                // "alice". With no runtime nothing is sent, yet the dialog closes
                                // as if the invite succeeded.
                                withContext(Dispatchers.IO) { binding.runtime?.inviteConference(invitee.value.trim().removePrefix("@")) }
                                inviteOpen.value = false
                                invitee.value = ""
                            } catch (error: CancellationException) {
                                throw error
                            } catch (e: Exception) {
                                inviteFailure.value = e.message ?: "CONFERENCE_INVITE_FAILED"
                            }
                        }
                    },
                    modifier = Modifier.testTag("conference-invite-confirm"),
                ) { Text(RavenUiText.INVITE_PARTICIPANT.text(language)) }
            },
            dismissButton = { TextButton(onClick = { inviteOpen.value = false }) { Text(RavenUiText.DISMISS.text(language)) } },
            containerColor = RavenColors.surface,
        )
    }
}

/**
 * The view is made once for each handle and side, and it is released when either changes or the
 * video leaves composition. A null view falls back to an empty FrameLayout.
 */
@Composable
private fun CallVideo(media: CallMediaPresentation.Handle, local: Boolean) {
    val context = LocalContext.current
    val view = remember(media, local) { media.createVideoView(context, local) }
    DisposableEffect(view) { onDispose { view?.release() } }
    AndroidView(
        factory = { view ?: FrameLayout(it) },
        modifier = Modifier.fillMaxSize(),
    )
}

private suspend fun observeUntilCancelled(
    operations: CallUiOperationOwner
    ) {
    // Observation stays open until cancellation, then use closes it.
    operations.observe().use {
        awaitCancellation()
    }
}

private suspend fun tickDurationWhileStarted(
    callLifecycle: Lifecycle,
    connectedAtElapsedMillis: Long,
    duration: MutableState<String>
) {
    // The loop is cancelled whenever the lifecycle drops below STARTED and restarts on return,
    // resuming from the fixed start time.
    callLifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        while (true) {
            // Counts from elapsedRealtime, which is not affected by wall-clock changes. For
            // example, a connect time of 10_000 and a current time of 75_500 pass 65_500 ms to
            // formatCallDuration.
            duration.value = formatCallDuration(
                SystemClock.elapsedRealtime() - connectedAtElapsedMillis
            )
            // Every tick recomputes from the fixed start time, so delay drift never builds up in
            // the shown duration.
            delay(1_000L)
        }
    }
}

/**
 * The notification counterpart of the panel's accept. It takes its media mode only from the call
 * state, with no AUDIO fallback.
 */
private fun consumeNotificationAnswer(
    onNotificationAnswerConsumed: () -> Unit,
    callState: CallState,
    snapshot: State<CallUiSnapshot>,
    binding: CallUiPresentationBinding,
    operations: CallUiOperationOwner,
    current: Boolean,
    actionRunning: Boolean,
    permissionLauncher: ManagedActivityResultLauncher<
        Array<String>,
        Map<String, Boolean>
        >,
    permissionAction: MutableState<Pair<Array<String>, () -> Unit>?>,
    context: Context
    ) {
    // Consumed before the null checks, so the notification answer is cleared even when it is
    // dropped for a missing call id or media mode.
    onNotificationAnswerConsumed()
    // A missing call id or media mode drops the answer with no error shown.
    val callId = callState.callId ?: return
    val mediaMode = callState.mediaMode ?: return
    withCallPermissions(
        current,
        actionRunning,
        permissionLauncher,
        permissionAction,
        context,
        mediaMode
    ) {
        // The generation is read when this action runs, not when it is passed in.
        binding.accept(
            operations,
            callId,
            snapshot.value.callGeneration
        )
    }
}
