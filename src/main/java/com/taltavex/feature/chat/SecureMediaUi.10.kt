package com.taltavex.feature.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.messaging.ChatMessageDirection
import com.taltavex.core.messaging.EphemeralMediaAccess
import com.taltavex.core.messaging.EphemeralMediaLease
import com.taltavex.core.messaging.LocalChatMessage
import com.taltavex.core.messaging.MessageRetentionMode
import com.taltavex.core.messaging.MessageRetentionState
import java.text.DateFormat
import java.util.Date
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Ephemeral message content: expiry tracking, the open action and the state-dependent labels.
@Composable
internal fun EphemeralMessageContent(
    message: LocalChatMessage,
    access: EphemeralMediaAccess?,
    callInProgress: Boolean
) {
    val policy = message.retention
    val elapsedDeadline = policy?.expiresAtElapsedRealtimeMillis
    val epochDeadline = policy?.expiresAtEpochMillis
    // Keyed on message id and access, so a different message or a new access starts with the
    // expired flag cleared.
    var expiredLocally by remember(message.id, access) { mutableStateOf(false) }
    val hidden = expiredLocally || deadlinePassed(policy, elapsedDeadline, epochDeadline)
    // Latches the hidden state, so that once the deadline has passed the content stays hidden for
    // this message and access even if a later deadline check reports otherwise.
    SideEffect { if (hidden) expiredLocally = true }
    // Polls the deadline while the message is live and marks it expired once it passes.
    LaunchedEffect(message.id, policy?.expiresAtElapsedRealtimeMillis, policy?.expiresAtEpochMillis, policy?.state) {
        while (isActive) {
            // The loop ends for any non-LIVE state, and the effect restarts only when the
            // deadlines or the state change.
            if (policy?.state != MessageRetentionState.LIVE || expiredLocally) break
            if (deadlinePassed(policy, elapsedDeadline, epochDeadline)) {
                expiredLocally = true
                break
            }
            // Polling at 100 ms means the content hides at most about 100 ms after the deadline.
            delay(100)
        }
    }
    val dialogOwner = LocalLifecycleOwner.current
    val latestCallInProgress by rememberUpdatedState(callInProgress)
    val latestPolicy by rememberUpdatedState(policy)
    val scope = rememberCoroutineScope()
    var lease by remember(message.id, access) { mutableStateOf<EphemeralMediaLease?>(null) }
    var opening by remember(message.id, access) { mutableStateOf(false) }
    var openFailed by remember(message.id, access) { mutableStateOf(false) }
    var openingJob by remember(message.id, access) { mutableStateOf<Job?>(null) }
    // Also keyed on the lifecycle owner, so a new owner releases anything held under the previous
    // one.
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
        // Uses the same condition as the unavailable branch below, so the lease is released
        // whenever that branch is shown.
        if (callInProgress || policy == null || policy.state == MessageRetentionState.EXPIRED || hidden) {
            openingJob?.cancel()
            lease?.close()
            lease = null
        }
    }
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
        // The early return skips the expiry label and the viewer. Any open lease is released by
        // the effect above.
        return
    }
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
            // The sender of one-view media gets no open button.
            oneView && message.direction == ChatMessageDirection.OUTGOING -> Unit
            access == null -> Unit
            else -> {
                // The lease is published only while no call runs, the message is
                // still live and the screen is started.
                fun openContent() {
                    // Guards against a second concurrent open from repeated taps, and against
                    // opening during a call even if the button has not recomposed as disabled yet.
                    if (opening || latestCallInProgress) return
                    opening = true
                    openFailed = false
                    openingJob = scope.launch {
                        try {
                            val opened = access.open(message)
                            // The open suspends, and a call, an expiry or the screen stopping can
                            // happen meanwhile. The rechecks read the rememberUpdatedState values
                            // because the callInProgress and policy captured at launch would be
                            // stale.
                            if (latestCallInProgress ||
                                latestPolicy?.state != MessageRetentionState.LIVE ||
                                !dialogOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                            ) {
                                // A lease that arrives too late is closed at once, so it is never
                                // published or left open.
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
                            // Runs on success, failure and cancellation, so the spinner always
                            // clears and the button is enabled again.
                            opening = false
                        }
                    }
                }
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
        // Formatted once per deadline value, using the device locale in short style.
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
    lease?.let { openedLease ->
        EphemeralMediaViewer(openedLease) {
            openedLease.close()
            // Identity check so that closing an older lease cannot clear a newer one opened after
            // it.
            if (lease === openedLease) lease = null
        }
    }
}
