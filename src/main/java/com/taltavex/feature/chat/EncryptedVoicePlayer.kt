/*
 * Plays an encrypted voice message inside a Compose row that has play/pause, elapsed and total
 * time, speed and retry controls. A SecureVoicePlaybackSession owns the play state, foreground
 * flag and speed, and it drives a MediaPlayer through a Player port built here, while lifecycle
 * start and stop events feed it foreground changes. For each attempt, an effect takes an auxiliary
 * lease from the process-wide call media gate, streams the reader through EncryptedMediaDataSource
 * into a MediaPlayer and prepares it asynchronously. Lease revocation, audio focus loss, player
 * errors and overlong audio all end in session.failed. Owned resources are released at most once,
 * and the lease is acknowledged only after a clean release.
 */
package com.taltavex.feature.chat

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.taltavex.core.calls.CallMediaPriorityGate
import com.taltavex.core.calls.ProcessCallMediaPriority
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.messaging.EncryptedMediaDataSource
import com.taltavex.core.messaging.SecureAttachmentReader
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun EncryptedVoicePlayer(
    contentId: Any,
    openReader: () -> SecureAttachmentReader,
    callInProgress: Boolean = false
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // All remembered values are keyed on contentId, so switching to another message starts from a
    // fresh state, player, times and session.
    var state by remember(contentId) {
        mutableStateOf(SecureVoicePlaybackSession.State())
    }
    var player by remember(contentId) { mutableStateOf<MediaPlayer?>(null) }
    var position by remember(contentId) { mutableLongStateOf(0L) }
    var duration by remember(contentId) { mutableLongStateOf(0L) }
    var attempt by remember(contentId) { mutableIntStateOf(0) }
    // The session starts with the lifecycle's current foreground status, and its callback writes
    // state, so every session change recomposes the controls.
    val session = remember(contentId) {
        SecureVoicePlaybackSession(
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) { state = it }
    }
    DisposableEffect(session, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) session.setForeground(true)
            if (event == Lifecycle.Event.ON_STOP) session.setForeground(false)
        }
        lifecycle.addObserver(observer)
        // The observer is removed before the session closes, so no foreground change reaches a
        // closed session.
        onDispose { lifecycle.removeObserver(observer); session.close() }
    }
    DisposableEffect(contentId, openReader, session, callInProgress, attempt) {
        var source: EncryptedMediaDataSource? = null
        var createdPlayer: MediaPlayer? = null
        var lease: CallMediaPriorityGate.AuxiliaryLease? = null
        var registered: SecureVoicePlaybackSession.Ticket? = null
        // releaseOwned can be reached from the port's release, a posted revocation, the setup
        // failure path and onDispose, and this flag makes every call after the first a no-op.
        var released = false
        val audioManager = context.applicationContext.getSystemService(AudioManager::class.java)
        var request: AudioFocusRequest? = null
        var focused = false

        fun releaseOwned() {
            if (released) return
            released = true
            // Tracks whether every release step succeeded; a failing step still lets the remaining
            // ones run.
            var closed = true

            createdPlayer?.let {
                runCatching { it.release() }.onFailure { closed = false }
            }

            source?.let {
                runCatching { it.close() }.onFailure { closed = false }
            }

            request?.let {
                if (focused) {
                    runCatching { audioManager.abandonAudioFocusRequest(it) }
                        .onFailure { closed = false }
                }
            }

            // Clears the shared player only if it still holds this effect's instance, because a
            // posted revocation can run after a later attempt has stored its own player.
            if (player === createdPlayer) {
                player = null
            }

            // The lease is only acknowledged once every owned resource closed cleanly.
            if (closed) {
                lease?.acknowledgeClosed()
            }
        }

        var callInterruptionPending = false
        // During a call nothing is opened and the flag stays false, so the UI shows the call
        // notice rather than the failure text. Any setup exception, including a refused lease,
        // sets it to true.
        if (!callInProgress) callInterruptionPending = try {
            val acquiredLease = ProcessCallMediaPriority.gate.tryAcquireAuxiliary {
                // The revocation is handled on the main looper, which is the thread where this
                // effect reads registered and releases resources. Once a ticket exists, the
                // failure goes through the session; before that, the effect frees what it holds
                // itself.
                Handler(Looper.getMainLooper()).post {
                    val ownedRegistration = registered
                    if (ownedRegistration != null) {
                        session.failed(ownedRegistration)
                    } else {
                        releaseOwned()
                    }
                }
            } ?: throw IOException("CALL_MEDIA_PRIORITY")

            lease = acquiredLease
            val reader = openReader()
            val dataSource = EncryptedMediaDataSource(reader)
            source = dataSource

            val mediaPlayer = MediaPlayer()
            createdPlayer = mediaPlayer
            // Negative focus changes are losses (including transient and duckable ones), and each
            // one fails the registered ticket.
            request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setOnAudioFocusChangeListener(
                    { focusChange ->
                        if (focusChange < 0) registered?.let(session::failed)
                    },
                    Handler(Looper.getMainLooper())
                )
                .build()

            val port = object : SecureVoicePlaybackSession.Player {
                override fun start(speed: Float) {
                    val focusRequest = requireNotNull(request)
                    // focused is set only after a grant, so pause and releaseOwned abandon only a
                    // request that is actually held.
                    if (audioManager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        throw IllegalStateException("VOICE_AUDIO_FOCUS")
                    }
                    focused = true

                    // bindIfCurrent runs the block only while the lease is still current, and "==
                    // true" turns a null result into false. On that path focus stays marked as
                    // held, so a later releaseOwned abandons it.
                    val started = acquiredLease.bindIfCurrent {
                        mediaPlayer.start()
                        mediaPlayer.playbackParams = PlaybackParams().setSpeed(speed)
                        true
                    } == true

                    if (!started) {
                        throw IllegalStateException("CALL_MEDIA_PRIORITY")
                    }
                }

                override fun pause() {
                    mediaPlayer.pause()
                    request?.let { if (focused) audioManager.abandonAudioFocusRequest(it) }
                    focused = false
                }

                override fun changeSpeed(speed: Float) {
                    val changed = acquiredLease.bindIfCurrent {
                        mediaPlayer.playbackParams = PlaybackParams().setSpeed(speed)
                        true
                    } == true

                    check(changed)
                }

                override fun release() {
                    releaseOwned()
                }
            }

            // Attaching comes before registration and exposure, so from here on every failure and
            // disposal is routed through the ticket instead of releaseOwned.
            val ticket = session.attach(port)
            registered = ticket
            player = mediaPlayer
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            )
            mediaPlayer.setDataSource(dataSource)
            mediaPlayer.setOnPreparedListener {
                // MediaPlayer reports -1 when the duration is unknown, and the clamp turns that
                // into 0. A duration of 182_000 ms prepares, while 182_001 fails.
                duration = mediaPlayer.duration.toLong().coerceAtLeast(0L)
                // Messages longer than the allowed maximum are rejected.
                if (duration > 182_000L) session.failed(ticket) else session.prepared(ticket)
            }
            // Setting position to duration makes the display end on the full time, such as "0:42 /
            // 0:42", instead of the last value polled up to 200 ms earlier.
            mediaPlayer.setOnCompletionListener { session.completed(ticket); position = duration
                request?.let { if (focused) audioManager.abandonAudioFocusRequest(it) }; focused = false }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            mediaPlayer.setOnErrorListener { _, _, _ -> session.failed(ticket); true }
            // Preparation runs in the background, and the prepared listener later reports
            // readiness or rejection to the session.
            mediaPlayer.prepareAsync()
            false
        } catch (e: Exception) {
            true
        }

        if (callInterruptionPending) {
            val ownedRegistration = registered
            if (ownedRegistration != null) {
                session.failed(ownedRegistration)
            } else {
                releaseOwned()
                // Before attach the session never saw this attempt, so the failed state is set
                // directly.
                state = SecureVoicePlaybackSession.State(failed = true)
            }
        }
        // An attached port is handed back to the session through detach; without a ticket, the
        // effect frees its own resources.
        onDispose {
            val ownedRegistration = registered
            if (ownedRegistration != null) {
                session.detach(ownedRegistration)
            } else {
                releaseOwned()
            }
        }
    }
    // Keyed on player and state.playing, so polling restarts whenever either changes, and it keeps
    // sampling every 200 ms while the player is prepared. runCatching absorbs currentPosition
    // throwing on a released player.
    LaunchedEffect(player, state.playing) { while (isActive && player != null && state.prepared) { runCatching { player?.let { position = it.currentPosition.toLong().coerceAtLeast(0L) } }
        delay(200) } }
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp).testTag("encrypted-voice-player")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Play and speed stay disabled until preparation finishes and during a call.
            IconButton(onClick = { session.toggle() }, modifier = Modifier.testTag("voice-play"), enabled = state.prepared && !callInProgress) {
                Icon(if (state.playing) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                    contentDescription = if (state.playing) { ravenText("Пауза", "Пауза", "Pause") } else { ravenText("Відтворити", "Воспроизвести", "Play") }) }
            Text("${voiceTime(position)} / ${voiceTime(duration)}", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = { session.cycleSpeed() }, modifier = Modifier.testTag("voice-speed"), enabled = state.prepared && !callInProgress) {
                // Only 1.5f gets a decimal label; any other speed is truncated, so 2.0f shows
                // "2×".
                Text(if (state.speed == 1.5f) { "1.5×" } else { "${state.speed.toInt()}×" }) }
        }
        // Retry increments attempt, a key of the playback effect, which disposes the old attempt
        // and builds a new lease, source and player. It is hidden during a call, because
        // callInProgress changing already re-runs the effect.
        if (state.failed || callInProgress) { Text(if (callInProgress) {
            ravenText(
                "Прослуховування призупинено на час дзвінка",
                "Прослушивание приостановлено на время звонка",
                "Playback paused for the call"
            )
        } else {
            ravenText(
                "Не вдалося відтворити голосове повідомлення",
                "Не удалось воспроизвести голосовое сообщение",
                "Could not play voice message"
            )
        }, color = RavenColors.warning); if (!callInProgress) TextButton(onClick = { attempt += 1 }, content = { Text(ravenText("Повторити", "Повторить", "Retry")) }) }
        else if (!state.prepared) { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
    }
}

/**
 * Negative input clamps to zero, and the minutes are not wrapped at an hour: 125_400 ms becomes
 * 125 s, shown as "2:05", and 3_725_000 ms shows as "62:05".
 */
fun voiceTime(millis: Long): String {
    val seconds = millis.coerceAtLeast(0L) / 1000L
    return "%d:%02d".format(Locale.ROOT, seconds / 60L, seconds % 60L)
}
