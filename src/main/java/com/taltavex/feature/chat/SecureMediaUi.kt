/*
 * Compose UI for end-to-end encrypted chat media: staging a photo or video draft, showing
 * attachment bubbles and full-screen viewers, and gating disappearing media behind expiry checks
 * and short-lived leases. Both composers read the state flow of a PendingMediaDraftStore handle,
 * send picked URIs through prepareMediaDraft, and clear or send the draft through the handle and
 * SecureAttachmentService. Viewers build a reader factory from the service, a history transfer
 * archive or a lease. They route it by media type to EncryptedImage, EncryptedVideo or
 * EncryptedVoicePlayer, which key their own state on that factory. Every full-screen viewer uses a
 * secure-flag dialog and renders nothing while LocalRavenChatCovered is true. Ephemeral content
 * polls its deadline, opens a lease only when asked, and closes it when a call starts, the message
 * stops being live, or the composable leaves.
 */
package com.taltavex.feature.chat

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.SystemClock
import android.view.SurfaceView
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.taltavex.core.designsystem.LocalRavenChatCovered
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.messaging.ChatMessageDirection
import com.taltavex.core.messaging.EphemeralMediaAccess
import com.taltavex.core.messaging.EphemeralMediaLease
import com.taltavex.core.messaging.HistoryTransferArchive
import com.taltavex.core.messaging.LocalChatMessage
import com.taltavex.core.messaging.MessageRetentionMetadata
import com.taltavex.core.messaging.MessageRetentionMode
import com.taltavex.core.messaging.MessageRetentionSelection
import com.taltavex.core.messaging.MessageRetentionState
import com.taltavex.core.messaging.PendingMediaDraftStore
import com.taltavex.core.messaging.SecureAttachment
import com.taltavex.core.messaging.SecureAttachmentReader
import com.taltavex.core.messaging.SecureAttachmentService
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Composer variant bound to a conversation id. It opens its own draft UI handle and registers a
 * photo and video picker contract directly on the activity result registry. It then either draws
 * the default panel or gives the caller bindings with image-only and video-only pick actions plus
 * the panel. A pick is accepted only when pick() captured a request beforehand; the result
 * callback consumes that request and passes it, with the URI, to prepareMediaDraft.
 */
@Composable
fun SecureMediaComposer(
    service: SecureAttachmentService,
    conversationId: String,
    enabled: Boolean,
    retention: MessageRetentionSelection? = null,
    content: (@Composable (SecureMediaComposerBindings) -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on service and conversationId, so switching conversation opens a new handle, and every
    // remember and effect keyed on handle below starts over for it.
    val handle = remember(service, conversationId) { service.openDraftUi(conversationId) }
    // key(handle) restarts the lifecycle-aware collection when the handle changes, so the state
    // never comes from a previous handle's flow.
    val state = key(handle) { handle.state.collectAsStateWithLifecycle().value }
    // checkNotNull throws IllegalStateException when no ActivityResultRegistryOwner is provided in
    // the composition, so this composer must be hosted under one.
    val registryOwner = checkNotNull(LocalActivityResultRegistryOwner.current)
    val registry = registryOwner.activityResultRegistry
    // One pick origin per handle; its predicate reads handle.available on each request, and
    // capture, consume and clear below move requests in and out of it.
    val picker = remember(handle) {
        MediaPickerOrigin<MediaPickerRequest> { request -> request.handle.available }
    }
    // A random key per handle and registry keeps two composers that share one registry from
    // registering under the same key.
    val contractKey = remember(handle, registry) { "raven-media-${UUID.randomUUID()}" }
    // Holds the launcher registered by the effect below; it starts null, so canPick is false on
    // the first composition until the effect has run.
    val delegate = remember(handle, registry) { mutableStateOf<ActivityResultLauncher<PickVisualMediaRequest>?>(null) }
    // Registering by hand instead of through rememberLauncherForActivityResult lets the key and
    // registry follow the handle; the matching unregister happens in onDispose.
    DisposableEffect(handle, registry, contractKey) {
        val launcher = registry.register(
            contractKey,
            ActivityResultContracts.PickVisualMedia()
        ) { uri ->
            val request = picker.consume()
            // The system photo picker returns a null URI when the user backs out, so a cancelled
            // pick prepares nothing.
            if (uri != null && request != null) {
                // UNDISPATCHED runs prepareMediaDraft in this result callback until its first
                // suspension, rather than queuing it.
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    prepareMediaDraft(request, context, uri)
                }
            }
        }
        // Publishing the launcher into state triggers a recomposition, which recomputes canPick.
        delegate.value = launcher
        onDispose {
            // The pending request is dropped before unregistering, so a late result finds nothing
            // to consume. The delegate is reset only if it still holds this launcher, so a
            // launcher stored by a newer run of the effect survives.
            picker.clear()
            launcher.unregister()
            if (delegate.value === launcher) delegate.value = null
        }
    }
    val mediaBusy = state.busy
    // pick() runs from click lambdas built during earlier compositions; these updated states let
    // it test the enabled flag and draft state current at click time.
    val latestEnabledState = rememberUpdatedState(enabled)
    val latestState = rememberUpdatedState(state)
    // All five checks must hold. For example, enabled, handle available, launcher registered,
    // phase IDLE and no attachment gives true; the same state with an attachment selected gives
    // false, and the pick button is disabled.
    val canPick = enabled &&
        handle.available &&
        delegate.value != null &&
        state.phase == PendingMediaDraftStore.Phase.IDLE &&
        state.attachment == null

    // Launches the system picker only while the draft is idle and empty; a failed launch drops the pending request.
    fun pick(type: ActivityResultContracts.PickVisualMedia.VisualMediaType) {
        // Checked again at click time, because the draft may have left IDLE or gained an
        // attachment since the button was composed.
        if (latestEnabledState.value &&
            handle.available &&
            latestState.value.phase == PendingMediaDraftStore.Phase.IDLE &&
            latestState.value.attachment == null
        ) {
            val launcher = delegate.value
            // capture returns a Boolean; when it is false, nothing launches and the handle is not
            // told anything.
            if (launcher != null && picker.capture(MediaPickerRequest(service, handle))) {
                try {
                    // launch can throw, for example ActivityNotFoundException when nothing handles
                    // the picker intent; the request is then cleared and the handle is told
                    // through selectionFailed.
                    launcher.launch(PickVisualMediaRequest(type))
                } catch (_: Exception) {
                    picker.clear()
                    handle.selectionFailed()
                }
            }
        }
    }

    // Built as a composable lambda so both branches below render the same panel, either directly
    // or wherever the caller's content places it.
    val panel = @Composable {
        // With caller content the panel is always active; the default layout shows it only while
        // enabled.
        SecureMediaComposerPanel(
            state = state,
            active = content != null || enabled,
            canPick = canPick,
            onPick = {
                pick(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
            },
            onClear = {
                picker.clear()
                scope.launch {
                    // The pending request is cleared first, then the draft is removed off the
                    // click path; cleanRemovedDrafts runs only when removeSelected reports true.
                    if (handle.removeSelected()) cleanRemovedDrafts(service)
                }
            },
            mediaBusy = mediaBusy
        )
    }
    // The default panel picks images and videos together; caller content gets separate image-only
    // and video-only actions that share the same checks in pick().
    if (content == null) {
        panel()
    } else {
        content(
            SecureMediaComposerBindings(
                canPick,
                { pick(ActivityResultContracts.PickVisualMedia.ImageOnly) },
                { pick(ActivityResultContracts.PickVisualMedia.VideoOnly) },
                panel
            )
        )
    }
}

/**
 * Forwards a capture from TaltaVexCamera to onCapture after converting it with toPickedMediaFile.
 * A failure string goes into local error state, and the next successful capture clears it.
 */
@Composable
private fun CameraCaptureButton(
    onCapture: (PickedMediaFile) -> Unit,
    enabled: Boolean
) {
    var error by remember { mutableStateOf<String?>(null) }
    val cameraAvailable = remember {
        PackageManager.FEATURE_CAMERA_ANY in listOf(
            PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT,
            PackageManager.FEATURE_CAMERA_EXTERNAL
        )
    }
    TaltaVexCamera(
        enabled = enabled,
        cameraAvailable = cameraAvailable,
        onCaptured = { c ->
            error = null
            onCapture(c.toPickedMediaFile())
        },
        onFailure = { error = it }
    )
}

/**
 * Renders the camera permission warning in its permanently-denied form, with the given modifier.
 */
@Composable
private fun CameraPermissionPermanentlyDeniedWarning(modifier: Modifier = Modifier) =
    taltaVexCameraPermissionWarning(
        permanentlyDenied = true,
        modifier = modifier
    )

/**
 * Placeholder box shown instead of the real media preview.
 */
@Composable
private fun SecureMediaDecoyImage(modifier: Modifier = Modifier) {
    // Draws only a neutral surface and a centred camera icon, never any of the attachment's
    // content.
    Box(
        modifier = modifier.background(RavenColors.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Default.Videocam,
            contentDescription = null,
            tint = RavenColors.accent,
            modifier = Modifier.size(36.dp)
        )
    }
}

/// The decoy stays on screen until the user taps it; only then is the real preview shown.
@Composable
fun SecureMediaSurface(
    attachment: SecureAttachment,
    blob: ByteArray,
    previewKind: AttachmentPreviewKind,
    modifier: Modifier = Modifier
) {
    // A kind that cannot render returns early with a one-line row, before any preview file is
    // prepared for it.
    if (!previewKind.canRender) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            /// Without a renderable preview this row is only a hint, never a player.
            Icon(
                imageVector = Icons.Default.Videocam,
                contentDescription = null,
                tint = RavenColors.muted
            )
            Text(
                ravenText(
                    "Відео · 1:00 · 32 МБ",
                    "Видео · 1:00 · 32 МБ",
                    "Video · 1:00 · 32 MB"
                ),
                modifier = Modifier.padding(start = 8.dp),
                color = RavenColors.text,
                style = MaterialTheme.typography.bodySmall
            )
        }
        return
    }

    // armed is keyed on the file id and preview kind, so a different attachment or kind starts behind
    // the decoy again, even after an earlier tap.
    var armed by remember(attachment.fileId, previewKind) { mutableStateOf(false) }
    val context = LocalContext.current
    // The preview file is rebuilt only when the file id or blob changes, not on every
    // recomposition.
    val preview = remember(attachment.fileId, blob) {
        // ensureImagePreviewFile can yield null, and a null preview keeps the decoy in place even
        // after a tap, because both ready and the tap handler require it. ByteArray keys compare
        // by reference, so a new array with identical bytes still rebuilds the file.
        ensureImagePreviewFile(context, attachment, blob)
    }
    val shape = RoundedCornerShape(8.dp)

    Box(
        modifier = modifier
            .clip(shape)
            .background(RavenColors.surfaceVariant)
    ) {
        // Both a tap and a preview file are needed before the real image replaces the decoy.
        val ready = armed && preview != null
        if (ready) {
            AsyncImage(
                model = preview,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // Same size as the real preview so the layout does not change.
            SecureMediaDecoyImage(Modifier.fillMaxSize())
        }

        // For video, the camera badge in the top-end corner is drawn in both states; the play hint
        // at bottom start appears only once the preview is revealed.
        if (previewKind == AttachmentPreviewKind.VIDEO) {
            if (ready) {
                /// The play icon is only a hint; the thumbnail is not a player.
                Icon(
                    Icons.Default.PlayArrow,
                    contentDescription = null,
                    tint = Color.White.copy(alpha = 0.88f),
                    modifier = Modifier
                        .padding(10.dp)
                        .size(28.dp)
                        .align(Alignment.BottomStart)
                )
            }
            Icon(
                Icons.Default.Videocam,
                contentDescription = null,
                tint = Color.White.copy(alpha = 0.92f),
                modifier = Modifier
                    .padding(10.dp)
                    .size(28.dp)
                    .align(Alignment.TopEnd)
            )
        }

        if (!ready) {
            // Captured so the tap handler registers exactly the context, attachment and blob of
            // this composition.
            val triple = Triple(context, attachment, blob)
            // The tap handler is rebuilt when the file id or preview file changes, so it never arms
            // against a stale preview.
            val armOnTap = remember(attachment.fileId, preview) {
                {
                    // Reads the preview remembered for the current key, so a tap before the
                    // preview exists leaves armed false.
                    val tapped = preview
                    armed = if (tapped != null) {
                        // The context, attachment and blob are stored in NativeMediaReleaseGuard
                        // under the attachment's release key before the preview is revealed.
                        NativeMediaReleaseGuard[mediaReleaseKey(attachment)] = triple
                        true
                    } else false
                }
            }
            // The video decoy gets a 50% black scrim under a white icon; the image decoy stays
            // transparent with the accent icon.
            val color = if (previewKind == AttachmentPreviewKind.VIDEO) {
                Color.Black.copy(alpha = 0.50f)
            } else Color.Transparent
            // matchParentSize makes the whole tile the tap target without changing its measured
            // size.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clickable(onClick = armOnTap)
                    .background(color),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Videocam,
                    contentDescription = null,
                    tint = if (previewKind == AttachmentPreviewKind.VIDEO) Color.White else RavenColors.accent
                )
                if (previewKind == AttachmentPreviewKind.VIDEO) {
                    // The caption is pushed 42 dp down so it sits below the centred icon.
                    Text(
                        ravenText(
                            "Відео · 1:00 · 32 МБ",
                            "Видео · 1:00 · 32 МБ",
                            "Video · 1:00 · 32 MB"
                        ),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(top = 42.dp)
                    )
                }
            }
        }
    }
}

/**
 * Decodes an image attachment into a Bitmap once per file id and blob pair. Any MIME type not
 * starting with image/ yields null without touching the bytes. As with other ByteArray keys, a
 * different array instance re-runs the decode even when its content is the same.
 */
@Composable
fun secureAttachmentImage(
    attachment: SecureAttachment,
    blob: ByteArray
): Bitmap? =
    remember(attachment.fileId, blob) {
        if (attachment.mimeType.startsWith("image/")) {
            /// Decoded through the bounded preview decoder.
            Bytes.decodePreviewBitmap(blob)
        } else null
    }

/** Picker origin: which share-sheet the UI must open. */
private enum class MediaPickerTrigger {
    /**
     * Used as the trigger while the composer is disabled.
     */
    BOOTSTRAP,

    /**
     * Used as the trigger while the composer is enabled.
     */
    GESTURE,

    /**
     * MediaPicker returns without launching for this value, the same as for null.
     */
    NONE
}

/**
 * Built on first read and cached in the file-level field, so later reads return the same
 * ImageVector instance.
 */
val SecureMediaIcon: ImageVector
    get() {
        if (_SecureMediaIcon != null) {
            return _SecureMediaIcon!!
        }
        // Coordinates are on the 24-unit material icon grid.
        _SecureMediaIcon = materialIcon(name = "Filled.Image") {
            // Framed picture with a mountain shape.
            materialPath {
                // The outer rectangle spans 3 to 21 by 4 to 20. The inner one runs in the opposite
                // direction, so under the default non-zero fill it cuts a 14 by 12 window and
                // leaves a 2-unit frame.
                moveTo(x = 3.0f, y = 4.0f)
                lineTo(x = 3.0f, y = 20.0f)
                lineTo(x = 21.0f, y = 20.0f)
                lineTo(x = 21.0f, y = 4.0f)
                lineTo(x = 3.0f, y = 4.0f)
                close()
                moveTo(x = 19.0f, y = 18.0f)
                lineTo(x = 5.0f, y = 18.0f)
                lineTo(x = 5.0f, y = 6.0f)
                lineTo(x = 19.0f, y = 6.0f)
                lineTo(x = 19.0f, y = 18.0f)
                close()
                // A polygon whose base runs along y 18 from x 6 to 18, which is the bottom edge of
                // the window, so the shape stands on the frame's inner edge.
                moveTo(x = 13.96f, y = 12.99f)
                lineTo(x = 11.0f, y = 16.97f)
                lineTo(x = 8.96f, y = 14.22f)
                lineTo(x = 6.0f, y = 18.0f)
                lineTo(x = 18.0f, y = 18.0f)
                lineTo(x = 13.96f, y = 12.99f)
                close()
            }
        }
        return _SecureMediaIcon!!
    }

/**
 * Backing cache for SecureMediaIcon; null until the getter first runs.
 */
private var _SecureMediaIcon: ImageVector? = null

/** Composer strip for picking, previewing and sending a secure photo or video. */
@Composable
fun SecureMediaComposer(
    service: SecureAttachmentService,
    handle: PendingMediaDraftStore.UiHandle,
    contact: Contact,
    retention: MessageRetentionSelection,
    enabled: Boolean,
    inputDraft: String,
    content: (@Composable RowScope.() -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val latestEnabled by rememberUpdatedState(enabled)
    val state by handle.state.collectAsStateWithLifecycle()
    val latestState by rememberUpdatedState(state)
    // Trigger for the system picker: non-null while a pick is requested, set by the attach button
    // and reset to null by MediaPicker's onClose.
    var picker by remember { mutableStateOf<MediaPickerTrigger?>(null) }

    // Rebuilt when any captured input changes. latestEnabled and state are delegated, so each read
    // inside the lambda goes through its State and sees the value current when the result arrives.
    val onPicked =
        remember(inputDraft, contact, context, scope, service, handle, retention) {
            onPicked@{ picked: Uri ->
                val current = state
                // A result that arrives after the composer was disabled, or while another draft is
                // still being prepared, is discarded.
                if (!latestEnabled || current.phase == PendingMediaDraftStore.Phase.PREPARING) return@onPicked
                // Any exception from startMediaPick or from reading the stream becomes null bytes,
                // and so does a null stream from the resolver; the file is read whole into memory.
                val pickedBytes = runCatching {
                    NativeMediaReleaseGuard.startMediaPick(contact)
                    context.contentResolver.openInputStream(picked)?.use { it.readBytes() }
                }.getOrNull()
                val cap = current.selectedMediaCap
                // shouldBlockAudioPick sees the bytes, the selected media cap and the current
                // attachment. When it returns true, the block is recorded through
                // noteAudioPickBlocked and no draft is prepared.
                if (shouldBlockAudioPick(pickedBytes, cap, current.attachment)) {
                    NativeMediaReleaseGuard.noteAudioPickBlocked(cap, pickedBytes)
                    return@onPicked
                }
                // The picked file is encrypted into the draft in the composition's scope.
                scope.launch { prepareMediaDraft(MediaPickerRequest(service, handle), context, picked) }
            }
        }

    // Setting picker to a trigger makes MediaPicker launch the system photo and video picker; its
    // result feeds onPicked.
    MediaPicker(
        active = picker,
        onClose = { picker = null },
        onPicked = onPicked,
        onCaptureRequested = {
        }
    )

    // Only the PREPARING (encryption) phase counts as busy; it shows the progress bar and
    // disables pick, discard and send.
    val busy = state.phase == PendingMediaDraftStore.Phase.PREPARING
    // Picking needs the composer enabled, an available handle and no encryption in progress.
    val pickEnabled = enabled && handle.available && !busy
    // The trigger records whether the pick started while the composer was enabled.
    val origin = if (enabled) MediaPickerTrigger.GESTURE else MediaPickerTrigger.BOOTSTRAP

    // Audio drafts are rendered elsewhere; with custom content the strip shows only while busy, failed or holding media.
    if (state.attachment?.isAudio != true &&
        (content == null || busy || state.failed || state.attachment != null)
    ) {
        // For example, with caller content and an idle, non-failed draft without an attachment,
        // the condition is false and nothing renders here. Without caller content, the strip
        // always renders unless the draft holds audio.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
        ) {
            if (busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // The failure note stays for as long as state.failed is true; the controls below
            // remain beside it.
            if (state.failed) {
                Text(
                    ravenText(
                        "Не вдалося передати файл. Перевірте розмір (до 64 МБ) і повторіть. Зміна ключа контакту блокує надсилання.",
                        "Не удалось передать файл. Проверьте размер (до 64 МБ) и повторите. Смена ключа контакта блокирует отправку.",
                        "File transfer failed. Check the size (up to 64 MB) and retry. A changed contact key blocks sending."
                    ),
                    color = RavenColors.warning,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                val selected = state.attachment
                if (selected == null) {
                    if (content == null) {
                        IconButton(
                            onClick = {
                                if (picker == null && handle.available &&
                                    (latestEnabled || origin == MediaPickerTrigger.BOOTSTRAP) &&
                                    latestState.attachment == null
                                ) {
                                    // Refuses a second open while one is pending and re-reads the
                                    // latest draft, since the button lambda can outlive the
                                    // composition that built it. Setting picker recomposes
                                    // MediaPicker, which then launches.
                                    picker = origin
                                }
                            },
                            enabled = pickEnabled
                        ) {
                            Icon(
                                imageVector = SecureMediaIcon,
                                contentDescription = ravenText(
                                    "Прикрепить фото или видео",
                                    "Прикрепить фото или видео",
                                    "Attach a photo or video"
                                )
                            )
                        }
                    }
                    if (content == null) {
                        Text(
                            ravenText(
                                "Фото або відео · до 64 МБ",
                                "Фото или видео · до 64 МБ",
                                "Photo or video · up to 64 MB"
                            ),
                            color = RavenColors.muted,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                } else {
                    // Size rounds up to whole KB: 1 byte and 1024 bytes both show 1 KB, and 1025
                    // bytes shows 2 KB. While busy, the progress fraction is truncated to a
                    // percent, so 0.456 shows 45%.
                    Text(
                        (if (selected.isVideo) "🎬 " else "📷 ") +
                            (selected.size + 1023L) / 1024L + " KB" +
                            (if (busy) " · " + (state.progress * 100f).toInt() + "%" else ""),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelMedium
                    )
                    // Clearing needs only an available handle and no encryption in progress;
                    // cleanRemovedDrafts runs only when removeSelected returns true.
                    IconButton(
                        onClick = { scope.launch { if (handle.removeSelected()) cleanRemovedDrafts(service) } },
                        enabled = handle.available && !busy
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = ravenText(
                                "Сбросить медиа",
                                "Сбросить медиа",
                                "Clear media"
                            )
                        )
                    }
                    // Sending also requires the composer to be enabled, and passes on the
                    // retention selection chosen by the caller.
                    IconButton(
                        onClick = { scope.launch { service.sendDraft(handle, retention) } },
                        enabled = enabled && handle.available && !busy
                    ) {
                        Icon(
                            imageVector = Icons.Default.ArrowUpward,
                            contentDescription = ravenText(
                                "Отправить вложение",
                                "Отправить вложение",
                                "Send attachment"
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * Bubble секьюрного вкладення. Парсимо текст повідомлення,
 * показуємо тип файлу, розмір і кнопку «Відкрити», що відкриває viewer.
 */
@Composable
fun SecureMediaBubble(text: String, service: SecureAttachmentService?) {
    // Parsed once per message text; text that does not parse yields null, and the bubble shows the
    // invalid-attachment warning instead.
    val att = remember(text) { SecureAttachment.parse(text) }
    // Keyed on text, so a different message starts with the viewer closed.
    val showViewer = remember(text) { mutableStateOf(false) }
    if (att == null) {
        Text(
            ravenText("Пошкоджене вкладення", "Повреждённое вложение", "Invalid attachment"),
            color = RavenColors.warning,
        )
        return
    }
    Column {
        Text(
            if (att.isVideo) ravenText("🎬 Відео", "🎬 Видео", "🎬 Video")
            else ravenText("📷 Фото", "📷 Фото", "📷 Photo"),
        )
        // Rounds the byte size up to whole KB, so 1500 bytes shows 2 KB.
        val sizeKb = (att.size + 1023) / 1024
        Text("$sizeKb KB · E2EE", color = RavenColors.muted, style = MaterialTheme.typography.labelSmall)
        // Without a service there is nothing to download from, so the bubble shows type and size
        // only.
        if (service != null) {
            TextButton(onClick = { showViewer.value = true }) {
                Text(ravenText("Відкрити", "Открыть", "Open"))
            }
        }
    }
    // The service is checked again here, so the viewer disappears if the service becomes null
    // while it is open.
    if (showViewer.value && service != null) {
        SecureMediaViewer(
            attachment = att,
            service = service,
            onClose = { showViewer.value = false },
        )
    }
}

// Declared elsewhere in this file:
//
// @Composable fun SecureMediaViewerContent(attachment: SecureAttachment, reader: () -> SecureAttachmentReader, onClose: () -> Unit, failed: Boolean, ready: Boolean, progress: Float, onRetry: () -> Unit)

// Downloads the attachment with progress and shows it full screen in a secure dialog (screenshots
// and screen recording blocked). Nothing is shown while the chat is covered.
@Composable
private fun SecureMediaViewer(
  attachment: SecureAttachment,
  service: SecureAttachmentService,
  onClose: () -> Unit,
) {
  // Each call opens a new reader for the attachment.
  val reader = remember(service, attachment) { { service.openReader(attachment) } }
  // Download flags and progress live here; the content composable only reads them, and Retry
  // changes attempt.
  var ready by remember { mutableStateOf(false) }
  var failed by remember { mutableStateOf(false) }
  var progress by remember { mutableFloatStateOf(0f) }
  var attempt by remember { mutableIntStateOf(0) } // bumping this re-runs the download

  // Runs once on entry and again on every Retry. Each run clears failed and ready first, so the
  // view falls back to the progress indicator while downloading again.
  LaunchedEffect(attempt) {
    failed = false
    ready = false
    try {
      // The callback writes progress straight into state, so the indicator recomposes each time
      // the service reports progress.
      service.download(attachment) { progress = it }
      ready = true
    } catch (cancelled: CancellationException) {
      // On the JVM, coroutine cancellation uses this same exception type. Rethrowing it keeps a
      // cancelled download, from leaving composition or from a new attempt, from showing the
      // failure screen.
      throw cancelled
    } catch (failure: Exception) {
      // Any other failure switches to the error state with Retry.
      failed = true
    }
  }

  val covered = LocalRavenChatCovered.current
  // This return comes after the effect is set up, so the download keeps running while the chat is
  // covered; only the dialog is withheld.
  if (covered) return

  // SecureOn sets the window's secure flag regardless of the parent window, and turning off the
  // platform default width lets the surface fill the screen.
  Dialog(
    onDismissRequest = onClose,
    properties =
      DialogProperties(
        usePlatformDefaultWidth = false,
        securePolicy = SecureFlagPolicy.SecureOn,
      ),
  ) {
    Surface(modifier = Modifier.fillMaxSize(), color = RavenColors.background) {
      SecureMediaViewerContent(
        attachment = attachment,
        reader = reader,
        onClose = onClose,
        failed = failed,
        ready = ready,
        progress = progress,
        onRetry = { attempt++ },
      )
    }
  }
}

// Body of the secure media viewer: a top bar with a close button, then either the error state
// with a retry button, a progress indicator, or the player matching the attachment type.
@Composable
private fun SecureMediaViewerContent(
    attachment: SecureAttachment,
    reader: () -> SecureAttachmentReader,
    onClose: () -> Unit,
    failed: Boolean,
    ready: Boolean,
    progress: Float,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize(1.0f)
            .systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .fillMaxWidth(1.0f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            IconButton(
                onClick = onClose,
                content = {
                    Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                },
                )
            Text(
                text = ravenText(
                    uk = "Захищене вкладення",
                    ru = "Защищённое вложение",
                    en = "Encrypted attachment",
                ))
        }
        // The checks run in order: failed wins over ready, and a player is chosen only when the
        // download finished without error.
        if (failed) {
            Column(
                modifier = Modifier
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Text(
                    text = ravenText(
                        uk = "Файл недоступний або не пройшов перевірку цілісності. На сервері файли зберігаються 7 днів.",
                        ru = "Файл недоступен или не прошёл проверку целостности. На сервере файлы хранятся 7 дней.",
                        en = "File unavailable or integrity check failed. Server retention is 7 days.",
                    ))
                TextButton(
                    onClick = onRetry,
                    content = {
                        Text(
                            text = ravenText(
                                uk = "Повторити",
                                ru = "Повторить",
                                en = "Retry",
                            ))
                    },
                )
            }
        } else if (ready.not()) {
            Box(
                modifier = Modifier.fillMaxSize(1.0f),
                contentAlignment = Alignment.Center) {
                // The indicator takes its progress as a lambda.
                CircularProgressIndicator(
                    progress = {
                        progress
                    },
                )
            }
        } else if (attachment.isAudio) {
            // Audio is checked before video, so an attachment flagged as both goes to the voice
            // player.
            EncryptedVoicePlayer(
                contentId = attachment.fileId,
                openReader = reader,
                )
        } else if (attachment.isVideo) {
            // EncryptedVideo keys its player state on the reader lambda, which the caller
            // remembers per service and attachment, so a new attachment gets a fresh player.
            EncryptedVideo(
                openReader = reader,
                )
        } else {
            // Anything that is neither audio nor video is decoded as an image.
            EncryptedImage(
                contentId = attachment.fileId,
                openReader = reader,
                )
        }
    }
}

/**
 * Decodes the encrypted image off the main thread and owns the resulting Bitmap. The published
 * bitmap is recycled when the keys change or the composable leaves, and one decoded but never
 * published is recycled in finally.
 */
@Composable
private fun EncryptedImage(contentId: Any?, openReader: () -> SecureAttachmentReader) {
    // Both states reset when contentId or openReader changes, so a new source starts blank.
    val bitmap = remember(contentId, openReader) { mutableStateOf<Bitmap?>(null) }
    val failed = remember(contentId, openReader) { mutableStateOf(false) }
    // Recycles whatever bitmap was published for the previous keys when they change or the
    // composable leaves.
    DisposableEffect(contentId, openReader) {
        onDispose {
            bitmap.value?.recycle()
        }
    }
    LaunchedEffect(contentId, openReader) {
        // Holds a decoded bitmap until it is published to state, so it can be recycled otherwise.
        val unpublished = Ref.ObjectRef<Bitmap?>()
        try {
            val decoded = withContext(Dispatchers.IO) {
                // decodeEncryptedImage receives the Ref; whatever it holds when this block ends
                // without publishing is recycled in finally.
                decodeEncryptedImage(openReader, unpublished)
            }
            // If the effect was cancelled while decoding on IO, this throws before publishing, so
            // the bitmap is recycled instead of being stored for a finished effect.
            coroutineContext.ensureActive()
            bitmap.value = decoded
            // Clearing the Ref after publishing hands ownership to the bitmap state, so finally
            // does not recycle the bitmap now on screen.
            unpublished.element = null
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // A decode failure leaves the bitmap state null and shows the error text instead of
            // the spinner.
            failed.value = true
        } finally {
            unpublished.element?.recycle()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        val loadedBitmap = bitmap.value
        // A bitmap takes priority over the failure flag, and the spinner shows until one of them
        // is set.
        when {
            loadedBitmap != null -> Image(
                bitmap = loadedBitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("encrypted-decoded-image"),
                contentScale = ContentScale.Fit,
            )

            failed.value -> Text(
                ravenText(
                    "Не вдалося відкрити фото",
                    "Не удалось открыть фото",
                    "Unable to decode image",
                ),
            )

            else -> CircularProgressIndicator()
        }
    }
}

@Composable
private fun EncryptedVideo(openReader: () -> SecureAttachmentReader) {
    // Keyed on openReader so a different attachment starts with no player, fresh playback state
    // and position zero.
    // The state objects are kept beside the delegated vars, since the surface callback writes them.
    val playerState = remember(openReader) { mutableStateOf<MediaPlayer?>(null) }
    // Delegated through the private operators below, so the composable reads plain values while
    // the surface callback gets the state objects.
    var player by playerState
    val playbackState = remember(openReader) { mutableStateOf(SecureVideoPlaybackSession.State()) }
    var playback by playbackState
    val positionState = remember(openReader) { mutableFloatStateOf(0f) }
    var position by positionState
    val owner = LocalLifecycleOwner.current
    // The session starts with a foreground flag taken from the lifecycle at creation, and its
    // callback replaces the playback state on every change.
    val session = remember(openReader) {
        SecureVideoPlaybackSession(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { playback = it }
    }
    // Restarts with a new observer when the owner or the session changes.
    DisposableEffect(owner, session) { encryptedVideoLifecycleEffect(owner, session) }
    // Poll the playback position twice a second while the video is prepared.
    LaunchedEffect(player, playback.prepared) {
        while (isActive && playback.prepared) {
            // Position is a fraction of duration, so 3000 ms into 12000 ms gives 0.25;
            // coerceAtLeast(1) keeps a zero or negative duration from dividing by zero.
            player?.let { position = it.currentPosition.toFloat() / it.duration.coerceAtLeast(1) }
            delay(500)
        }
    }
    // Keyed only on session, so it runs when openReader changes, which creates a new session, or
    // when the composable leaves.
    DisposableEffect(session) { onDispose { disposeVideoSession(session) { player = null } } }
    Column(Modifier.fillMaxSize()) {
        // Secure surface keeps the decrypted frames out of screenshots and recordings.
        key(openReader) {
            // The factory runs once per key block. key(openReader) discards the old SurfaceView
            // and its callback when the reader changes, so a new callback is never attached to an
            // old surface.
            AndroidView(factory = { context -> SurfaceView(context).apply { setSecure(true); holder.addCallback(
                EncryptedVideoSurfaceCallback(session, context, playerState, openReader, positionState, playbackState),
            ) } }, modifier = Modifier.fillMaxWidth().weight(1f))
        }
        // The failure note sits below the surface; the controls appear only once playback is
        // prepared.
        if (playback.failed) Text(
            ravenText("Не вдалося відтворити відео", "Не удалось воспроизвести видео", "Unable to play this video"),
            Modifier.padding(16.dp), color = RavenColors.warning,
        )
        if (playback.prepared) Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // session::toggle is a bound reference, so the click goes straight to the current
            // session.
            IconButton(onClick = session::toggle) { Icon(if (playback.playing) Icons.Outlined.Pause else Icons.Outlined.PlayArrow, if (playback.playing) ravenText("Пауза", "Пауза", "Pause") else ravenText("Відтворити", "Воспроизвести", "Play")) }
            // Dragging sets the fraction at once and seeks to that share of the duration, so 0.5
            // of 60000 ms seeks to 30000. The shown value is clamped to 0..1, since the polled
            // fraction can leave that range when MediaPlayer reports no duration.
            Slider(position.coerceIn(0f, 1f), { position = it; player?.let { media -> media.seekTo((media.duration * it).toInt()) } }, Modifier.weight(1f))
        }
    }
}

// Closes the session, which releases its player, then drops the composition's player reference.
private fun disposeVideoSession(session: SecureVideoPlaybackSession, clearPlayer: () -> Unit) {
    session.close()
    clearPlayer()
}

/**
 * Delegate operators that make MutableState usable with by in EncryptedVideo; each reads or writes
 * the wrapped value unchanged.
 */
private operator fun MutableState<MediaPlayer?>.getValue(thisRef: Any?, property: KProperty<*>): MediaPlayer? =
    value

private operator fun MutableState<MediaPlayer?>.setValue(thisRef: Any?, property: KProperty<*>, value: MediaPlayer?) {
    this.value = value
}

private operator fun MutableState<SecureVideoPlaybackSession.State>.getValue(
    thisRef: Any?,
    property: KProperty<*>,
): SecureVideoPlaybackSession.State = value

private operator fun MutableState<SecureVideoPlaybackSession.State>.setValue(
    thisRef: Any?,
    property: KProperty<*>,
    value: SecureVideoPlaybackSession.State,
) {
    this.value = value
}

/**
 * Float version, which goes through floatValue so the value is not boxed.
 */
private operator fun MutableFloatState.getValue(thisRef: Any?, property: KProperty<*>): Float =
    floatValue

private operator fun MutableFloatState.setValue(thisRef: Any?, property: KProperty<*>, value: Float) {
    floatValue = value
}

/**
 * Maps ON_START and ON_STOP to the session's foreground flag, and sets the flag from the current
 * lifecycle state right after registering; the returned result removes the observer.
 */
private fun DisposableEffectScope.encryptedVideoLifecycleEffect(
    owner: LifecycleOwner,
    session: SecureVideoPlaybackSession,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_START) session.setForeground(true)
        if (event == Lifecycle.Event.ON_STOP) session.setForeground(false)
    }
    owner.lifecycle.addObserver(observer)
    session.setForeground(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * Fullscreen viewer for a media file inside a history transfer archive.
 * Nothing is shown while the chat is covered.
 */
@Composable
fun HistoryTransferMediaViewer(
    archive: HistoryTransferArchive,
    fileId: String,
    onClose: () -> Unit,
) {
    // Scans the archive messages lazily and stops at the first one whose text parses as an
    // attachment with the requested file id. No match leaves null, which the content shows as
    // unavailable.
    val attachment = remember(archive, fileId) {
        archive.messages
            .asSequence()
            .mapNotNull { SecureAttachment.parse(it.text) }
            .firstOrNull { it.fileId == fileId }
    }
    // The reader factory throws IOException when the archive has no entry for the id;
    // EncryptedImage reports such an exception as a failed decode.
    val reader = remember(archive, fileId) { { archive.openReader(fileId) ?: throw IOException("TRANSFER_MEDIA_UNAVAILABLE") } }
    // Returns before building the dialog, so a covered chat shows nothing of the archive media.
    if (LocalRavenChatCovered.current) return
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            securePolicy = SecureFlagPolicy.SecureOn,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = RavenColors.background) {
            historyTransferMediaViewerContent(attachment, reader, onClose)
        }
    }
}

// Full-screen content of the history-transfer media viewer: a close button with a caption,
// then the player or preview that matches the attachment type.
@Composable
private fun historyTransferMediaViewerContent(
    attachment: SecureAttachment?,
    reader: () -> SecureAttachmentReader,
    onClose: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) {
                Icon(Icons.Default.Close, contentDescription = ravenText("Закрити", "Закрыть", "Close"))
            }
            Text(ravenText(
                "Вкладення з перенесеної історії",
                "Вложение из перенесённой истории",
                "Transferred history attachment",
            ))
        }
        // With no attachment found, only the header and the unavailable text show.
        if (attachment == null) {
            Text(ravenText("Вкладення недоступне", "Вложение недоступно", "Attachment unavailable"))
        } else if (attachment.isAudio) {
            EncryptedVoicePlayer(attachment.fileId, reader)
        } else if (attachment.isVideo) {
            EncryptedVideo(reader)
        } else {
            EncryptedImage(attachment.fileId, reader)
        }
    }
}

// Ephemeral message content: expiry tracking, the open action and the state-dependent labels.
@Composable
internal fun EphemeralMessageContent(
    message: LocalChatMessage,
    access: EphemeralMediaAccess?,
    callInProgress: Boolean
) {
    // Both deadlines come from the retention metadata, and either clock passing its deadline hides
    // the message.
    val policy = message.retention
    val elapsedDeadline = policy?.expiresAtElapsedRealtimeMillis
    val epochDeadline = policy?.expiresAtEpochMillis
    // Once true it stays true for this message id and access, so a wall clock set back cannot
    // bring hidden content back.
    var expiredLocally by remember(message.id, access) { mutableStateOf(false) }
    val hidden = expiredLocally || deadlinePassed(policy, elapsedDeadline, epochDeadline)
    // Latches the composed result after each successful composition. When this flips the flag it
    // causes one more recomposition, after which expiredLocally alone keeps hidden true.
    SideEffect { if (hidden) expiredLocally = true }
    // Polls the deadline while the message is live and marks it expired once it passes.
    LaunchedEffect(message.id, policy?.expiresAtElapsedRealtimeMillis, policy?.expiresAtEpochMillis, policy?.state) {
        while (isActive) {
            // Stops as soon as the message is no longer LIVE or has already expired; the effect
            // restarts when the deadlines or the state change.
            if (policy?.state != MessageRetentionState.LIVE || expiredLocally) break
            if (deadlinePassed(policy, elapsedDeadline, epochDeadline)) {
                expiredLocally = true
                break
            }
            // A 100 ms poll, so a deadline 5 seconds away is caught within about 50 checks.
            delay(100)
        }
    }
    val dialogOwner = LocalLifecycleOwner.current
    // The open coroutine reads these after suspending, so it sees the call flag and policy current
    // at that moment rather than at click time.
    val latestCallInProgress by rememberUpdatedState(callInProgress)
    val latestPolicy by rememberUpdatedState(policy)
    val scope = rememberCoroutineScope()
    // lease, opening, openFailed and openingJob all reset when the message id or access changes.
    var lease by remember(message.id, access) { mutableStateOf<EphemeralMediaLease?>(null) }
    var opening by remember(message.id, access) { mutableStateOf(false) }
    var openFailed by remember(message.id, access) { mutableStateOf(false) }
    var openingJob by remember(message.id, access) { mutableStateOf<Job?>(null) }
    // Also reruns when the lifecycle owner changes, so a new owner never inherits an open lease.
    DisposableEffect(message.id, access, dialogOwner) {
        onDispose {
            // Cancel an in-flight decrypt first, then release the lease.
            openingJob?.cancel()
            lease?.close()
            lease = null
        }
    }
    // Closes the open viewer and cancels an in-flight open when a call starts
    // or the message is no longer available.
    LaunchedEffect(callInProgress, policy?.state, hidden) {
        // Runs on each change of call flag, state or hidden. Any one of these conditions cancels
        // an open in progress and closes the current lease, which also removes the viewer below.
        if (callInProgress || policy == null || policy.state == MessageRetentionState.EXPIRED || hidden) {
            openingJob?.cancel()
            lease?.close()
            lease = null
        }
    }
    // No metadata, an expired state and a passed deadline all render the same unavailable text and
    // stop here.
    if (policy == null || policy.state == MessageRetentionState.EXPIRED || hidden) {
        Text(
            ravenText(
                "Зникаючий вміст недоступний",
                "Исчезающее содержимое недоступно",
                "Disappearing content unavailable"
            ),
            color = RavenColors.muted,
            style = MaterialTheme.typography.bodySmall
        )
        return
    }
    // Without a media MIME type the message is plain text and gets no open action.
    val mime = policy.mediaMimeType
    if (mime == null) {
        Text(message.text)
    } else {
        val oneView = policy.mode == MessageRetentionMode.ONE_VIEW_MEDIA
        Text(
            if (mime.startsWith("video/")) {
                ravenText("🎬 Відео", "🎬 Видео", "🎬 Video")
            } else {
                ravenText("📷 Фото", "📷 Фото", "📷 Photo")
            }
        )
        if (oneView) {
            Text(
                ravenText(
                    "Один перегляд на весь акаунт",
                    "Один просмотр на весь аккаунт",
                    "One view across the account"
                ),
                style = MaterialTheme.typography.labelSmall
            )
        }
        when {
            // Branch order matters: consumed and pending states show a note, a one-view item sent
            // from this device gets no button, and without access nothing can be opened.
            policy.state == MessageRetentionState.CONSUMED ->
                Text(
                    ravenText("Вміст уже відкрито", "Содержимое уже открыто", "Content has been opened"),
                    color = RavenColors.muted,
                    style = MaterialTheme.typography.labelSmall
                )
            policy.state == MessageRetentionState.PENDING ->
                Text(
                    ravenText("Ще не надіслано", "Ещё не отправлено", "Not sent yet"),
                    color = RavenColors.muted,
                    style = MaterialTheme.typography.labelSmall
                )
            oneView && message.direction == ChatMessageDirection.OUTGOING -> Unit
            access == null -> Unit
            else -> {
                // The lease is published only while no call runs, the message is
                // still live and the screen is started.
                fun openContent() {
                    // Ignores a second tap while an open is running, and any tap during a call.
                    if (opening || latestCallInProgress) return
                    opening = true
                    openFailed = false
                    // The job is kept so the dispose and call effects can cancel it mid-open.
                    openingJob = scope.launch {
                        try {
                            // A null from open becomes an IOException and so shows the failure
                            // text.
                            val opened = access.open(message.id) ?: throw IOException("EPHEMERAL_MEDIA_UNAVAILABLE")
                            // The conditions are checked again after the suspension. If a call
                            // started, the message stopped being live, or the screen fell below
                            // STARTED while opening, the fresh lease is closed instead of shown.
                            if (latestCallInProgress ||
                                latestPolicy?.state != MessageRetentionState.LIVE ||
                                !dialogOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                            ) {
                                opened.close()
                            } else {
                                lease = opened
                            }
                        } catch (error: CancellationException) {
                            // A cancelled open shows nothing.
                            throw error
                        } catch (_: Exception) {
                            openFailed = true
                        } finally {
                            // Runs on success, failure and cancellation, so the open button is
                            // never left disabled.
                            opening = false
                        }
                    }
                }
                // Disabled during an open and during a call, matching the guard inside
                // openContent.
                TextButton(
                    onClick = { openContent() },
                    enabled = !opening && !callInProgress
                ) {
                    Text(if (oneView) "Відкрити одноразово" else "Тимчасово відкрити")
                }
            }
        }
        if (opening) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp))
        }
        if (openFailed) {
            Text(
                ravenText(
                    "Не вдалося відкрити. Перевірте інтернет; вміст також міг уже зникнути або бути відкритим на іншому пристрої.",
                    "Не удалось открыть. Проверьте интернет; содержимое также могло уже исчезнуть или быть открыто на другом устройстве.",
                    "Could not open. Check internet; the content may have expired or been opened on another device."
                ),
                color = RavenColors.warning,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
    val expiresAt = policy.expiresAtEpochMillis
    if (expiresAt != null) {
        // Formatted with the default locale's short date and time styles, once per deadline value.
        val expiry = remember(expiresAt) {
            DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT
            ).format(Date(expiresAt))
        }
        Text(
            ravenText("Зникає: ", "Исчезает: ", "Expires: ") + expiry,
            color = RavenColors.muted,
            style = MaterialTheme.typography.labelSmall
        )
    }
    // The viewer shows while a lease is held. Its close handler closes that lease and clears state
    // only if it is still the current one, so a newer lease is not dropped.
    lease?.let { openedLease ->
        EphemeralMediaViewer(openedLease) {
            openedLease.close()
            if (lease === openedLease) lease = null
        }
    }
}

private fun expiredLocallyOf(state: MutableState<Boolean>): Boolean = state.value

private fun setExpiredLocally(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// A missing deadline counts as passed, so a live message without deadlines is treated as expired.
private fun deadlinePassed(
    policy: MessageRetentionMetadata?,
    elapsedDeadline: Long?,
    epochDeadline: Long?,
): Boolean = policy?.state == MessageRetentionState.LIVE && (
    elapsedDeadline == null ||
        SystemClock.elapsedRealtime() >= elapsedDeadline ||
        epochDeadline == null ||
        System.currentTimeMillis() >= epochDeadline
)

private fun latestCallOf(state: State<Boolean>): Boolean = state.value

private fun latestCloseOf(state: State<() -> Unit>): () -> Unit = state.value

private fun latestPolicyOf(state: State<MessageRetentionMetadata?>): MessageRetentionMetadata? = state.value

private fun leaseOf(state: MutableState<EphemeralMediaLease?>): EphemeralMediaLease? = state.value

private fun setLease(state: MutableState<EphemeralMediaLease?>, value: EphemeralMediaLease?) {
    state.value = value
}

private fun openingOf(state: MutableState<Boolean>): Boolean = state.value

private fun setOpening(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun failedOf(state: MutableState<Boolean>): Boolean = state.value

private fun setFailed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun openingJobOf(state: MutableState<Job?>): Job? = state.value

private fun setOpeningJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

@Suppress("CyclomaticComplexMethod")
private fun ephemeralMessageContentEffect(
    lifecycleOwner: LifecycleOwner,
    openingJob: MutableState<Job?>,
    lease: MutableState<EphemeralMediaLease?>,
    scope: DisposableEffectScope,
) = {
    // Drop any opened media as soon as the screen leaves the foreground.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) {
            openingJobOf(openingJob)?.cancel()
            leaseOf(lease)?.close()
            setLease(lease, null)
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    scope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        openingJobOf(openingJob)?.cancel()
        leaseOf(lease)?.close()
        setLease(lease, null)
    }
}.invoke()

private fun ephemeralMessageContentOpen(
    scope: CoroutineScope,
    opening: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    access: EphemeralMediaAccess,
    message: LocalChatMessage,
    lifecycleOwner: LifecycleOwner,
    latestCall: State<Boolean>,
    latestPolicy: State<MessageRetentionMetadata?>,
    lease: MutableState<EphemeralMediaLease?>,
    openingJob: MutableState<Job?>,
) = {
    setOpening(opening, true)
    setFailed(failed, false)
    setOpeningJob(
        openingJob,
        scope.launch(
            start = CoroutineStart.UNDISPATCHED,
            block = {
                openEphemeralMedia(
                    access = access,
                    message = message,
                    lifecycleOwner = lifecycleOwner,
                    failed = failed,
                    latestCall = latestCall,
                    latestPolicy = latestPolicy,
                    lease = lease,
                    opening = opening,
                )
            },
        ),
    )
}.invoke()

@Composable
private fun RowScope.EphemeralOpenLabel(oneView: Boolean) {
    Text(
        text = if (oneView) {
            ravenText(
                uk = "Відкрити один раз",
                ru = "Открыть один раз",
                en = "Open once",
            )
        } else {
            ravenText(uk = "Відкрити", ru = "Открыть", en = "Open")
        },
    )
}

/**
 * Shows an opened lease in a secure full-screen dialog and checks it every 250 ms on the IO
 * dispatcher. The first failed check closes the lease, calls the latest onClose and ends the loop.
 */
@Suppress("LongMethod")
@Composable
fun EphemeralMediaViewer(
    lease: EphemeralMediaLease,
    onClose: () -> Unit,
) {
    val owner = LocalLifecycleOwner.current
    // Keeps the newest onClose, so the effect and the polling loop never call an outdated one.
    val latestClose = rememberUpdatedState(onClose)
    // One reader factory per lease; the players below key on it.
    val reader = remember(lease) { { lease.openReader() } }
    // Reruns ephemeralMediaViewerEffect when the lease or the lifecycle owner changes.
    DisposableEffect(lease, owner) { ephemeralMediaViewerEffect(owner, lease, latestClose, this) }
    // Poll the lease; any failure closes it and dismisses the viewer.
    LaunchedEffect(lease) {
        while (isActive) {
            try {
                // ensureLeaseCurrent runs on IO and signals a problem by throwing.
                withContext(Dispatchers.IO) { ensureLeaseCurrent(lease) }
                delay(250)
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown, so leaving composition neither closes the lease nor
                // calls onClose from here.
                throw cancellation
            } catch (_: Exception) {
                lease.close()
                latestCloseOf(latestClose)()
                return@LaunchedEffect
            }
        }
    }
    val ravenChatCovered = LocalRavenChatCovered.current

    // While the chat is covered the dialog is not composed, but the lease check keeps running.
    if (!ravenChatCovered) {
        Dialog(
            onDismissRequest = onClose,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                securePolicy = SecureFlagPolicy.SecureOn,
            ),
        ) {
            ephemeralMediaViewerDialogContent(
                lease = lease,
                reader = reader,
                onClose = onClose,
            )
        }
    }
}

// Full-screen body of the ephemeral viewer: a close button with a caption, then the player or
// image that matches the lease's media type.
@Composable
private fun ephemeralMediaViewerDialogContent(
    lease: EphemeralMediaLease,
    reader: () -> SecureAttachmentReader,
    onClose: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("ephemeral-private-viewer"),
        color = RavenColors.background
    ) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) {
                    Icon(Icons.Default.Close, contentDescription = ravenText("Закрити", "Закрыть", "Close"))
                }
                Text(
                    ravenText("Зникаюче вкладення", "Исчезающее вложение", "Disappearing attachment")
                )
            }
            when {
                // Only the exact MIME type audio/aac goes to the voice player. The lease itself
                // serves as the content id, so the image and voice views reset when the lease
                // changes.
                lease.mimeType == "audio/aac" -> EncryptedVoicePlayer(lease, reader)
                lease.isVideo -> EncryptedVideo(reader)
                else -> EncryptedImage(lease, reader)
            }
        }
    }
}

// The attach strip of SecureMediaComposer: a pick button while the draft is empty, otherwise the
// selected file with its size and a clear button. Audio drafts belong to the voice composer, and
// an inactive strip shows nothing.
@Composable
private fun SecureMediaComposerPanel(
    state: PendingMediaDraftStore.State,
    active: Boolean,
    canPick: Boolean,
    onPick: () -> Unit,
    onClear: () -> Unit,
    mediaBusy: Boolean,
) {
    // Nothing renders when the panel is inactive or when the draft is audio.
    if (!active || state.attachment?.isAudio == true) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .testTag("media-composer")
    ) {
        if (mediaBusy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        if (state.failed) {
            Text(
                ravenText(
                    "Не вдалося передати файл. Перевірте розмір (до 64 МБ) і повторіть.",
                    "Не удалось передать файл. Проверьте размер (до 64 МБ) и повторите.",
                    "File transfer failed. Check the size (up to 64 MB) and retry."
                ),
                color = RavenColors.warning,
                style = MaterialTheme.typography.labelSmall
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            val selected = state.attachment
            if (selected == null) {
                // canPick comes from the composer and already covers the idle state, the empty
                // draft and the registered launcher.
                IconButton(onClick = onPick, enabled = canPick) {
                    Icon(
                        imageVector = SecureMediaIcon,
                        contentDescription = ravenText(
                            "Прикріпити фото або відео",
                            "Прикрепить фото или видео",
                            "Attach a photo or video"
                        )
                    )
                }
                Text(
                    ravenText("Фото або відео · до 64 МБ", "Фото или видео · до 64 МБ", "Photo or video · up to 64 MB"),
                    color = RavenColors.muted,
                    style = MaterialTheme.typography.labelSmall
                )
            } else {
                // Size rounds up to whole KB, so 2049 bytes shows 3 KB.
                Text(
                    (if (selected.isVideo) "🎬 " else "📷 ") + (selected.size + 1023L) / 1024L + " KB",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium
                )
                // Clearing is blocked while the media is busy.
                IconButton(onClick = onClear, enabled = !mediaBusy) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = ravenText("Прибрати медіа", "Убрать медиа", "Clear media")
                    )
                }
            }
        }
    }
}

// Opens the system photo and video picker once for each trigger other than NONE; the picked item
// goes to onPicked, and the trigger is cleared through onClose however the picker ends.
@Composable
private fun MediaPicker(
    active: MediaPickerTrigger?,
    onClose: () -> Unit,
    onPicked: (Uri) -> Unit,
    onCaptureRequested: () -> Unit,
) {
    // The latest callbacks are read at result time, since the launcher callback is registered
    // once.
    val latestClose by rememberUpdatedState(onClose)
    val latestPicked by rememberUpdatedState(onPicked)
    // Each result resets the trigger first, even a cancelled pick with a null URI, so the button
    // can request again.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        latestClose()
        if (uri != null) latestPicked(uri)
    }
    // Keyed on the trigger: going from null to a trigger launches once. onClose sets it back to
    // null, so the next request is a new key and launches again.
    LaunchedEffect(active) {
        if (active == null || active == MediaPickerTrigger.NONE) return@LaunchedEffect
        try {
            launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
        } catch (_: Exception) {
            // A failed launch also resets the trigger.
            latestClose()
        }
    }
}
