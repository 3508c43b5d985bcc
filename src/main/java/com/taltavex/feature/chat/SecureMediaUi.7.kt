package com.taltavex.feature.chat

import android.media.MediaPlayer
import android.view.SurfaceView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.messaging.SecureAttachmentReader
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
private fun EncryptedVideo(openReader: () -> SecureAttachmentReader) {
    // Keyed on openReader so a different attachment starts with no player, fresh playback state
    // and position zero.
    var player by remember(openReader) { mutableStateOf<MediaPlayer?>(null) }
    var playback by remember(openReader) { mutableStateOf(SecureVideoPlaybackSession.State()) }
    var position by remember(openReader) { mutableFloatStateOf(0f) }
    val owner = LocalLifecycleOwner.current
    val session = remember(openReader) {
        // The session starts knowing whether the screen is already started, and its callback
        // mirrors state changes into Compose.
        SecureVideoPlaybackSession(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { playback = it }
    }
    DisposableEffect(owner, session) { encryptedVideoEffect(owner, session, this) }
    // Poll the playback position twice a second while the video is prepared.
    LaunchedEffect(player, playback.prepared) {
        while (isActive && playback.prepared) {
            // The divisor is at least 1, so a zero or negative duration gives no division by zero;
            // 15000 of 60000 ms gives 0.25.
            player?.let { position = it.currentPosition.toFloat() / it.duration.coerceAtLeast(1) }
            delay(500)
        }
    }
    // Clearing the player on dispose stops the polling loop and slider from reaching a released
    // instance.
    DisposableEffect(session) { onDispose { disposeVideoSession(session) { player = null } } }
    Column(Modifier.fillMaxSize()) {
        // Secure surface keeps the decrypted frames out of screenshots and recordings.
        key(openReader) {
            AndroidView(factory = { context -> SurfaceView(context).apply { setSecure(true); holder.addCallback(
                encryptedVideoSurfaceCallback(session, context, { player }, openReader, { player = it }, { position = it }) { playback = it },
            ) } }, modifier = Modifier.fillMaxWidth().weight(1f))
        }
        if (playback.failed) Text(
            ravenText("Не вдалося відтворити відео", "Не удалось воспроизвести видео", "Unable to play this video"),
            Modifier.padding(16.dp), color = RavenColors.warning,
        )
        if (playback.prepared) Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = session::toggle) { Icon(if (playback.playing) Icons.Outlined.Pause else Icons.Outlined.PlayArrow, if (playback.playing) ravenText("Пауза", "Пауза", "Pause") else ravenText("Відтворити", "Воспроизвести", "Play")) }
            // Clamped because position can pass 1 if the reported position exceeds duration; 0.5
            // of 120000 ms seeks to 60000.
            Slider(position.coerceIn(0f, 1f), { position = it; player?.let { media -> media.seekTo((media.duration * it).toInt()) } }, Modifier.weight(1f))
        }
    }
}
