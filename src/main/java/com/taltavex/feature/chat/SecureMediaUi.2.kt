package com.taltavex.feature.chat

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.messaging.MessageRetentionSelection
import com.taltavex.core.messaging.PendingMediaDraftStore
import com.taltavex.core.messaging.SecureAttachment
import com.taltavex.core.messaging.SecureAttachmentService
import java.util.UUID
import kotlinx.coroutines.launch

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
    // Kinds that cannot render get a static row and return here, so none of the state below is
    // created for them.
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

    // armed is keyed on the hash and preview kind, so a different attachment or kind starts behind
    // the decoy again, even after an earlier tap.
    var armed by remember(attachment.sha256Hex, previewKind) { mutableStateOf(false) }
    val context = LocalContext.current
    // The preview file is rebuilt only when the hash or cache key changes, not on every
    // recomposition.
    val preview = remember(attachment.sha256Hex, attachment.cacheKey) {
        ensureImagePreviewFile(context, attachment, blob)
    }
    val shape = RoundedCornerShape(8.dp)

    Box(
        modifier = modifier
            .clip(shape)
            .background(RavenColors.surfaceVariant)
    ) {
        // Real pixels need both a tap and a preview file. If ensureImagePreviewFile returned null,
        // the decoy stays up and tapping does nothing.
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

        // For video the camera badge is drawn in both states, while the play hint appears only
        // once the preview is ready.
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

        // The tap overlay exists only while not ready; once armed it is removed and no longer
        // covers the preview.
        if (!ready) {
            val triple = Triple(context, attachment, blob)
            // The tap handler is rebuilt when the hash or preview file changes, so it never arms
            // against a stale preview.
            val remember0 = remember(attachment.sha256Hex, preview) {
                {
                    val tapped = preview
                    armed = if (tapped != null) {
                        // The context, attachment and blob are registered with
                        // NativeMediaReleaseGuard under this attachment's release key before armed
                        // flips, so the entry exists by the time the real preview is drawn.
                        NativeMediaReleaseGuard[mediaReleaseKey(attachment)] = triple
                        true
                    } else false
                }
            }
            // Video gets a 50% black scrim behind the label; images get a transparent overlay so
            // the decoy shows unchanged.
            val color = if (previewKind == AttachmentPreviewKind.VIDEO) {
                Color.Black.copy(alpha = 0.50f)
            } else Color.Transparent
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clickable(onClick = remember0)
                    .background(color),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Videocam,
                    contentDescription = null,
                    tint = if (previewKind == AttachmentPreviewKind.VIDEO) Color.White else RavenColors.accent
                )
                if (previewKind == AttachmentPreviewKind.VIDEO) {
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

@Composable
fun secureAttachmentImage(
    attachment: SecureAttachment,
    blob: ByteArray
): Bitmap? =
    remember(attachment.sha256Hex, blob) {
        // Non-image attachments give null without touching the blob.
        if (attachment.isImage) {
            /// Decoded through the bounded preview decoder.
            Bytes.decodePreviewBitmap(blob)
        } else null
    }

/** Picker origin: which share-sheet the UI must open. */
private enum class MediaPickerOrigin {
    BOOTSTRAP,

    GESTURE,

    NONE
}

val SecureMediaIcon: ImageVector
    get() {
        // Built on first read and kept in _SecureMediaIcon, so later reads return the same
        // ImageVector.
        if (_SecureMediaIcon != null) {
            return _SecureMediaIcon!!
        }
        _SecureMediaIcon = materialIcon(name = "Filled.Image") {
            // Framed picture with a mountain shape.
            materialPath {
                moveTo(x = 3.0f, y = 4.0f)
                lineTo(x = 3.0f, y = 20.0f)
                lineTo(x = 21.0f, y = 20.0f)
                lineTo(x = 21.0f, y = 4.0f)
                lineTo(x = 3.0f, y = 4.0f)
                close()
                // The inner rectangle runs in the opposite direction to the outer one, so under
                // the default non-zero fill it is cut out, leaving a 2-unit border.
                moveTo(x = 19.0f, y = 18.0f)
                lineTo(x = 5.0f, y = 18.0f)
                lineTo(x = 5.0f, y = 6.0f)
                lineTo(x = 19.0f, y = 6.0f)
                lineTo(x = 19.0f, y = 18.0f)
                close()
                // The mountain sits on the inner bottom edge at y = 18 and stays inside the
                // cut-out area.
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

private var _SecureMediaIcon: ImageVector? = null

/** Composer strip for picking, previewing and sending a secure photo or video. */
@Composable
fun SecureMediaComposer(
    handle: PendingMediaDraftStore.UiHandle,
    contact: Contact,
    retention: MessageRetentionSelection,
    enabled: Boolean,
    inputDraft: String,
    content: (@Composable RowScope.() -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The service is recreated only when the context changes.
    val service = remember(context) { SecureAttachmentService(context) }
    // Updated-state wrappers let the picker button's click lambda read the current enabled flag
    // and state rather than values from the composition that built it.
    val latestEnabled by rememberUpdatedState(enabled)
    val state by handle.state.collectAsStateWithLifecycle()
    val latestState by rememberUpdatedState(state)
    var picker by remember { mutableStateOf<MediaPickerOrigin?>(null) }

    val onPicked =
        remember(inputDraft, contact, context, scope, service, handle, retention) {
            onPicked@{ picked: Uri ->
                val current = state
                // Picks while disabled or during encryption are dropped.
                if (!enabled || current.phase == MediaComposerPhase.ENCRYPTING) return@onPicked
                // Read fully into memory. A failure in startMediaPick or in opening or reading the
                // stream, or a null stream, leaves pickedBytes null.
                val pickedBytes = runCatching {
                    NativeMediaReleaseGuard.startMediaPick(contact)
                    context.contentResolver.openInputStream(picked)?.use { it.readBytes() }
                }.getOrNull()
                val cap = current.selectedMediaCap
                // When the audio check blocks the pick, the block is recorded and no transfer
                // starts.
                if (shouldBlockAudioPick(pickedBytes, cap, current.attachment)) {
                    NativeMediaReleaseGuard.noteAudioPickBlocked(cap, pickedBytes)
                    return@onPicked
                }
                // Every transfer gets a fresh random UUID string, so two picks of the same Uri are
                // separate transfers.
                handle.beginTransfer(inputDraft, contact, picked, retention, UUID.randomUUID().toString())
            }
        }

    MediaPicker(
        active = picker,
        onClose = { picker = null },
        onPicked = onPicked,
        onCaptureRequested = {
        }
    )

    // Only the ENCRYPTING phase counts as busy; it shows the progress bar and disables pick,
    // discard and send.
    val busy = state.phase == MediaComposerPhase.ENCRYPTING
    val pickEnabled = enabled && handle.available && !busy
    // The origin is fixed when this composes: GESTURE while enabled, BOOTSTRAP otherwise.
    val origin = if (enabled) MediaPickerOrigin.GESTURE else MediaPickerOrigin.BOOTSTRAP

    // Audio drafts are rendered elsewhere; with custom content the strip shows only while busy, failed or holding media.
    if (state.attachment?.isAudio != true &&
        (content == null || busy || state.failed || state.attachment != null)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
        ) {
            if (busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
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
                                    (latestEnabled || origin == MediaPickerOrigin.BOOTSTRAP) &&
                                    latestState.attachment == null
                                ) {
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
                    // Size is rounded up to whole KB: 1 byte shows 1 KB, 1024 shows 1 KB, 1025
                    // shows 2 KB. Progress is truncated, so 0.999 shows 99%.
                    Text(
                        (if (selected.isVideo) "🎬 " else "📷 ") +
                            (selected.size + 1023L) / 1024L + " KB" +
                            (if (busy) " · " + (state.progress * 100f).toInt() + "%" else ""),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelMedium
                    )
                    // Discard does not need the composer to be enabled, only an available handle
                    // and no encryption in progress. Send below also requires enabled.
                    IconButton(
                        onClick = { scope.launch { service.discardDraft(handle) } },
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
