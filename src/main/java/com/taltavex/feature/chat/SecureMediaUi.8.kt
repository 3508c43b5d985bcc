package com.taltavex.feature.chat

import android.media.MediaPlayer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.taltavex.core.designsystem.LocalRavenChatCovered
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.messaging.HistoryTransferArchive
import com.taltavex.core.messaging.SecureAttachment
import java.io.IOException
import kotlin.reflect.KProperty

/**
 * These private delegate operators let `by` read and write these state holders directly as local
 * variables.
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

private operator fun MutableFloatState.getValue(thisRef: Any?, property: KProperty<*>): Float =
    floatValue

private operator fun MutableFloatState.setValue(thisRef: Any?, property: KProperty<*>, value: Float) {
    floatValue = value
}

private fun DisposableEffectScope.encryptedVideoLifecycleEffect(
    owner: LifecycleOwner,
    session: SecureVideoPlaybackSession,
): DisposableEffectResult {
    // Only START and STOP change foreground; every other lifecycle event is ignored.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_START) session.setForeground(true)
        if (event == Lifecycle.Event.ON_STOP) session.setForeground(false)
    }
    owner.lifecycle.addObserver(observer)
    // Syncs the session with the owner's current state, because no event reports an owner that is
    // still below STARTED.
    session.setForeground(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    // Removing the observer on dispose stops the lifecycle from holding and driving the session
    // after it leaves composition.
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
    // This is null when no message parses to an attachment with this fileId. With duplicates, the
    // first match wins.
    val attachment = remember(archive, fileId) {
        archive.messages
            .asSequence()
            .mapNotNull { SecureAttachment.parse(it.text) }
            .firstOrNull { it.fileId == fileId }
    }
    // Each call opens a new reader. A null from openReader becomes an IOException.
    val reader = remember(archive, fileId) { { archive.openReader(fileId) ?: throw IOException("TRANSFER_MEDIA_UNAVAILABLE") } }
    // Both remembered values sit above this return, so covering the chat skips the dialog but
    // keeps them cached.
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
