/*
 * Builds the secure voice-message composer for one conversation: it records audio, then either
 * sends it at once or shows the already attached audio draft so the user can review, delete or
 * send it. A draft handle opened from SecureAttachmentService drives everything. Its state flow
 * decides whether recording is allowed and which row to show, and every local flag is reset when
 * the handle changes. Capture runs in a fixed order: requestCapture checks the microphone
 * permission and asks for it through a launcher registered in the DisposableEffect, then
 * startCapture creates the recorder, whose callback clears the recording flags and hands the
 * result on. Lifecycle events, a call starting, or a non-audio attachment appearing all discard
 * any capture in progress.
 */
package com.taltavex.feature.chat

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.taltavex.core.designsystem.LocalRavenChatCovered
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.messaging.MessageRetentionSelection
import com.taltavex.core.messaging.PendingMediaDraftStore.Phase
import com.taltavex.core.messaging.SecureAttachmentService
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * When content is null the built-in panel is drawn. Otherwise content receives
 * SecureVoiceComposerBindings holding the record-enabled flag, the request callback and the panel,
 * so the host places the button itself. onCaptureChanged is told true only after a recorder has
 * started, and false whenever capture ends, fails or is discarded.
 */
@Composable
fun SecureVoiceComposer(
    service: SecureAttachmentService,
    conversationId: String,
    enabled: Boolean,
    callInProgress: Boolean,
    retention: MessageRetentionSelection? = null,
    onCaptureChanged: (Boolean) -> Unit = {},
    content: (@Composable (SecureVoiceComposerBindings) -> Unit)? = null,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // The handle is reopened only when the service or conversation changes. Every flag below is
    // remembered with the handle as its key, so switching conversations starts from a clean,
    // non-recording state.
    val handle = remember(service, conversationId) { service.openDraftUi(conversationId) }
    // key(handle) makes the collector restart when the handle is replaced, so an old flow's value
    // is never read for a new conversation.
    val state = key(handle) { handle.state.collectAsStateWithLifecycle().value }
    var recorder by remember(handle) { mutableStateOf<AndroidVoiceRecorder?>(null) }
    var recording by remember(handle) { mutableStateOf(false) }
    var stopping by remember(handle) { mutableStateOf(false) }
    var permissionPending by remember(handle) { mutableStateOf(false) }
    // The MutableState object is kept as well as the delegated var, because the send coroutines
    // receive failedState itself and can set the failure flag after this composition has moved on.
    val failedState = remember(handle) { mutableStateOf(false) }
    var failed by failedState
    var preview by remember(handle) { mutableStateOf(false) }
    var beganAt by remember(handle) { mutableLongStateOf(0L) }
    var elapsed by remember(handle) { mutableLongStateOf(0L) }
    // The recorder callback, the permission result callback and the lifecycle observer are created
    // once, so they read these updated holders to see the current enabled, call, listener and
    // draft state.
    val latestEnabled by rememberUpdatedState(enabled)
    val latestCall by rememberUpdatedState(callInProgress)
    val latestCaptureChanged by rememberUpdatedState(onCaptureChanged)
    val latestState by rememberUpdatedState(state)
    val registry =
        checkNotNull(LocalActivityResultRegistryOwner.current).activityResultRegistry
    // The registry key gets a random suffix, so two composers sharing one registry register under
    // different keys, and a new handle or registry gets a fresh registration.
    val permissionKey = remember(handle, registry) {
        "raven-voice-microphone-${UUID.randomUUID()}"
    }
    // The launcher stays null until the DisposableEffect registers it and goes back to null on
    // dispose. While it is null, requestCapture returns early and recordEnabled is false.
    var launcher by remember(handle, registry) {
        mutableStateOf<ActivityResultLauncher<String>?>(null)
    }

    // Stops and forgets the recorder and clears the capture flags. The failure flag and the
    // preview are left as they are.
    fun discardCapture() {
        recorder?.close()
        recorder = null
        recording = false
        stopping = false
        permissionPending = false
        latestCaptureChanged(false)
    }

    // Every condition is checked again here, because this can run later from the permission
    // callback, after the call state, the lifecycle or the draft phase may have changed. It also
    // requires the permission to be granted, so it never starts a recorder without one.
    fun startCapture() {
        if (!handle.available || !latestEnabled || latestCall ||
            state.phase != Phase.IDLE || recorder != null ||
            !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
            context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        failed = false
        // The callback needs a reference to its own recorder for the identity check, and that
        // recorder does not exist until the constructor returns, hence lateinit.
        lateinit var owner: AndroidVoiceRecorder
        // Only a result from the recorder that is still stored in recorder, arriving while the
        // handle is available, no call is active and the lifecycle is at least STARTED, is acted
        // on. Any other Recorded result has its encoded bytes zero-filled and is dropped.
        owner = AndroidVoiceRecorder(context) { result ->
            if (recorder !== owner || !handle.available || latestCall ||
                !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            ) {
                // Stale or no longer allowed result: wipe the captured audio.
                (result as? AndroidVoiceRecorder.Result.Recorded)?.encoded?.fill(0)
                // A stale recorder must not clear the fields of a newer recorder, so the state is
                // reset only when this owner is still the current one.
                if (recorder === owner) {
                    recorder = null
                    recording = false
                    stopping = false
                    latestCaptureChanged(false)
                }
                return@AndroidVoiceRecorder
            }
            // The flags are cleared before the result is handled, so the record button is usable
            // again as soon as sending begins.
            recorder = null
            recording = false
            stopping = false
            when (result) {
                is AndroidVoiceRecorder.Result.Recorded -> {
                    val input = WipingVoiceInput(result.encoded)
                    // UNDISPATCHED runs prepareCaptureDraft at once inside this callback up to its
                    // first suspension, rather than waiting for a later dispatch. It receives
                    // failedState so it can flag a recording that could not be attached.
                    scope.launch(start = CoroutineStart.UNDISPATCHED) {
                        prepareCaptureDraft(service, handle, input, failedState)
                    }
                }
                // A Failed result shows the warning text. A Cancelled result changes nothing
                // beyond the cleared flags.
                AndroidVoiceRecorder.Result.Failed -> failed = true
                AndroidVoiceRecorder.Result.Cancelled -> Unit
            }
            latestCaptureChanged(false)
        }
        // The recorder is stored before start() is called, so a result delivered during start
        // already passes the identity check.
        recorder = owner
        // The timer and the capture notification begin only when start() reports success. A false
        // return closes the recorder and shows the failure text.
        if (owner.start()) {
            beganAt = SystemClock.elapsedRealtime()
            elapsed = 0L
            recording = true
            latestCaptureChanged(true)
        } else {
            owner.close()
            recorder = null
            failed = true
            latestCaptureChanged(false)
        }
    }

    // The permission result callback calls startCapture through this holder, so it always reaches
    // the function from the latest composition.
    val latestStart by rememberUpdatedState(::startCapture)

    // Refuses a request while anything is already in progress, including a pending permission
    // prompt. This stops a double tap from creating two recorders or launching two permission
    // requests.
    fun requestCapture() {
        if (!latestEnabled || latestCall || !handle.available || recorder != null ||
            recording || stopping || permissionPending || launcher == null ||
            latestState.phase != Phase.IDLE ||
            !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) return
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startCapture()
        } else {
            // permissionPending is set before launching, because the result callback ignores
            // results that arrive when no request is pending.
            permissionPending = true
            try {
                checkNotNull(launcher).launch(Manifest.permission.RECORD_AUDIO)
            } catch (e: Exception) {
                permissionPending = false
                failed = true
            }
        }
    }

    // Registers the permission contract and the lifecycle observer together, and undoes both when
    // the handle, registry, key or lifecycle changes or the composable leaves.
    DisposableEffect(handle, registry, permissionKey, lifecycle) {
        val registration = registry.register(
            permissionKey,
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (permissionPending && handle.available) {
                permissionPending = false
                if (granted) latestStart() else failed = true
            }
        }
        launcher = registration
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE ||
                event == Lifecycle.Event.ON_STOP ||
                event == Lifecycle.Event.ON_DESTROY
            ) {
                // An ON_PAUSE while a permission request is pending and no recorder exists leaves
                // the pending request alone, so its result can still start capture. ON_STOP,
                // ON_DESTROY, or a pause in any other situation discards the capture.
                if (event != Lifecycle.Event.ON_PAUSE || !permissionPending ||
                    recorder != null
                ) discardCapture()
                // Any pause, stop or destroy closes the review dialog.
                preview = false
            }
        }
        lifecycle.addObserver(lifecycleObserver)
        // The observer is removed first, so it cannot run during teardown. The capture is then
        // discarded and the registration removed, and the null launcher disables recording until
        // the next registration.
        onDispose {
            lifecycle.removeObserver(lifecycleObserver)
            discardCapture()
            registration.unregister()
            launcher = null
        }
    }
    // A call that starts while recording or reviewing discards the capture and closes the preview.
    // Recording is also refused while the call lasts.
    LaunchedEffect(callInProgress) {
        if (callInProgress) {
            discardCapture()
            preview = false
        }
    }
    // Updates the timer every 200 ms while recording. With beganAt = 10_000 and a clock reading of
    // 12_450, elapsed becomes 2_450. The loop stops once recording turns false, because that
    // change restarts the effect.
    LaunchedEffect(recording, beganAt) {
        while (isActive && recording) {
            elapsed = (SystemClock.elapsedRealtime() - beganAt).coerceAtLeast(0L)
            delay(200)
        }
    }
    val attachment = state.attachment
    // Runs again only when the attached file id changes. A non-audio attachment ends any capture
    // and review, because the draft can then hold only that attachment.
    LaunchedEffect(attachment?.fileId) {
        if (attachment != null && !attachment.isAudio) {
            discardCapture()
            preview = false
        }
    }

    // Recording is offered only when the draft is idle, nothing is recording, stopping or waiting
    // for permission, and a launcher is registered.
    val recordEnabled = enabled && !callInProgress && handle.available &&
        state.phase == Phase.IDLE && !recording && !stopping &&
        !permissionPending && launcher != null

    // With a host-supplied content, the panel stays hidden while nothing is happening. For
    // example, an idle draft with no audio and no failure is hidden, and the panel appears once
    // recording, stopping, busy or a failure occurs. A non-audio attachment hides it whenever
    // there is no recorder.
    val panel: @Composable () -> Unit = {
        val hidden = (attachment != null && !attachment.isAudio && recorder == null) ||
            (content != null && attachment?.isAudio != true && !recording && !stopping &&
                !state.busy && !failed && !state.failed)
        if (!hidden) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp).testTag("voice-composer")) {
                // Shows one message for both local failures (permission, recorder, launch) and
                // failures reported by the draft state.
                if (failed || state.failed) {
                    Text(
                        ravenText(
                            "Не вдалося записати або надіслати голосове повідомлення. Перевірте доступ до мікрофона та повторіть.",
                            "Не удалось записать или отправить голосовое сообщение. Проверьте доступ к микрофону и повторите.",
                            "Could not record or send voice message. Check microphone access and retry."
                        ),
                        color = RavenColors.warning,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // A bar is shown while a stop waits for the recorder's result or the draft store
                // reports busy.
                if (stopping || state.busy) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An attached audio draft takes priority over the record controls, so a new
                    // recording cannot be started until it is removed or sent.
                    if (attachment?.isAudio == true) {
                        Icon(
                            Icons.Outlined.GraphicEq,
                            contentDescription = null,
                            tint = RavenColors.`protected`
                        )
                        TextButton(
                            onClick = { preview = true },
                            enabled = handle.available && !callInProgress,
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                        ) {
                            Column(horizontalAlignment = Alignment.Start) {
                                Text(
                                    ravenText(
                                        "Голосове повідомлення",
                                        "Голосовое сообщение",
                                        "Voice message"
                                    ),
                                    style = MaterialTheme.typography.labelSmall
                                )
                                Text(
                                    ravenText(
                                        "Натисніть, щоб переслухати · буде прив’язано до наступного",
                                        "Нажмите, чтобы прослушать · будет привязано к следующему",
                                        "Tap to review · attaches to the next message"
                                    ),
                                    color = RavenColors.muted,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                        IconButton(
                            onClick = {
                                preview = false
                                if (handle.removeSelected()) {
                                    scope.launch(start = CoroutineStart.UNDISPATCHED) {
                                        cleanupRemovedDraftsSafely(service)
                                    }
                                }
                            },
                            enabled = handle.available && !state.busy,
                            modifier = Modifier.testTag("voice-discard")
                        ) {
                            Icon(
                                Icons.Outlined.Delete,
                                contentDescription = ravenText(
                                    "Видалити голосове",
                                    "Удалить голосовое",
                                    "Delete voice message"
                                )
                            )
                        }
                        IconButton(
                            onClick = {
                                preview = false
                                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                                    // Sends the attached draft with the chosen retention, and
                                    // failedState lets a failed send show the warning text.
                                    sendDraftOrFail(service, handle, retention, failedState)
                                }
                            },
                            enabled = enabled && !callInProgress && handle.available && !state.busy,
                            modifier = Modifier.testTag("voice-send")
                        ) {
                            Icon(
                                Icons.AutoMirrored.Outlined.Send,
                                contentDescription = ravenText("Надіслати", "Отправить", "Send")
                            )
                        }
                    } else if (recording) {
                        // Stop only asks the recorder to finish. stopping stays true until the
                        // recorder's callback clears it and delivers the result.
                        FilledTonalButton(
                            onClick = {
                                recorder?.stop()
                                recording = false
                                stopping = true
                            },
                            modifier = Modifier.testTag("voice-stop")
                        ) {
                            Icon(Icons.Outlined.Stop, contentDescription = null)
                            Spacer(Modifier.width(8.dp))
                            Text(voiceTime(elapsed))
                        }
                        Text(
                            ravenText(
                                "Натисніть, щоб завершити запис",
                                "Нажмите, чтобы закончить запись",
                                "Tap to finish recording"
                            ),
                            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                            style = MaterialTheme.typography.labelSmall
                        )
                        // Cancelling closes the recorder and clears it. If that recorder still
                        // delivers a result later, the identity check in its callback zero-fills
                        // the audio instead of sending it.
                        IconButton(onClick = ::discardCapture) {
                            Icon(
                                Icons.Outlined.Delete,
                                ravenText("Скасувати запис", "Отменить запись", "Cancel recording")
                            )
                        }
                    } else {
                        // Without a content slot the panel draws its own record button. Otherwise
                        // the host uses the bindings to start capture.
                        if (content == null) {
                            IconButton(
                                onClick = ::requestCapture,
                                enabled = recordEnabled,
                                modifier = Modifier.testTag("voice-record")
                            ) {
                                Icon(
                                    Icons.Outlined.Mic,
                                    contentDescription = ravenText(
                                        "Записати голосове",
                                        "Записать голосовое",
                                        "Record voice message"
                                    )
                                )
                            }
                        }
                        if (content == null) {
                            Text(
                                when {
                                    stopping -> ravenText(
                                        "Завершуємо запис…",
                                        "Завершаем запись…",
                                        "Finishing recording…"
                                    )
                                    else -> ravenText(
                                        "Голосове повідомлення · до 3 хв",
                                        "Голосовое сообщение · до 3 мин",
                                        "Voice message · up to 3 min"
                                    )
                                },
                                color = RavenColors.muted,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
        }
    }
    if (content == null) {
        panel()
    } else {
        // The host receives the same requestCapture and recordEnabled as the built-in button, plus
        // the panel to place where it chooses.
        content(SecureVoiceComposerBindings(recordEnabled, ::requestCapture, panel))
    }
    // The review dialog requires an audio attachment and no active call, so starting a call hides
    // it even before the call effect resets preview.
    if (preview && attachment?.isAudio == true && !callInProgress) {
        // The lambda is remembered per service and attachment, so recomposition does not create a
        // new reader factory for the player.
        val reader = remember(service, attachment) { { service.openReader(attachment) } }
        // No dialog is drawn while LocalRavenChatCovered is true, but preview stays set, so the
        // dialog returns once that value turns false.
        if (!LocalRavenChatCovered.current) {
            // SecureFlagPolicy.SecureOn sets FLAG_SECURE on the dialog window, which blocks
            // screenshots and screen recording of the review.
            Dialog(
                onDismissRequest = { preview = false },
                properties = DialogProperties(
                    securePolicy = SecureFlagPolicy.SecureOn
                )
            ) {
                Surface(color = RavenColors.surface) {
                    Column(Modifier.padding(12.dp)) {
                        Text(
                            ravenText(
                                "Попереднє прослуховування",
                                "Предварительное прослушивание",
                                "Review recording"
                            ),
                            style = MaterialTheme.typography.titleMedium
                        )
                        // The player is given the file id, the reader factory and the current call
                        // state.
                        EncryptedVoicePlayer(attachment.fileId, reader, callInProgress)
                        TextButton(onClick = { preview = false }) {
                            Text(
                                ravenText("Закрити", "Закрыть", "Close"))
                        }
                    }
                }
            }
        }
    }
}
