/*
 * Shows a chat bubble for an encrypted voice attachment parsed from the message text, and on
 * request opens a screenshot-protected dialog that downloads the attachment and then hands it to
 * EncryptedVoicePlayer. If the text does not parse, or is not audio, a warning appears instead.
 * The open flag resets when text or service changes, and a call in progress forces it closed.
 * Download state lives only while the dialog branch is composed, and bumping retry relaunches the
 * download.
 */
package com.taltavex.feature.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy

import com.taltavex.core.designsystem.LocalRavenChatCovered
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.messaging.SecureAttachment
import com.taltavex.core.messaging.SecureAttachmentService

import java.util.concurrent.CancellationException

@Composable
fun SecureVoiceBubble(
  text: String,
  service: SecureAttachmentService?,
  callInProgress: Boolean = false,
) {
  // Parsing is keyed on text alone; a parse failure or a non-audio attachment yields null, which
  // takes the warning branch below.
  val attachment = remember(text) { SecureAttachment.parse(text)?.takeIf(SecureAttachment::isAudio) }
  var open by remember(text, service) { mutableStateOf(false) }
  // An incoming or active call closes the player dialog.
  LaunchedEffect(callInProgress) {
    if (callInProgress) open = false
  }
  if (attachment == null) {
    Text(
      ravenText("Пошкоджене голосове повідомлення", "Повреждённое голосовое сообщение", "Invalid voice message"),
      color = RavenColors.warning,
    )
    return
  }
  Column(modifier = Modifier.testTag("voice-message-bubble")) {
    Text(ravenText("🎙 Голосове повідомлення", "🎙 Голосовое сообщение", "🎙 Voice message"))
    // Rounds the size up to whole kilobytes: 1,025 bytes gives (1025 + 1023) / 1024 = 2 KB, 1,024
    // gives 1 KB, and 0 gives 0 KB.
    Text(
      "${((attachment.size + 1_023L) / 1_024L)} KB · E2EE",
      color = RavenColors.muted,
      style = MaterialTheme.typography.labelSmall,
    )
    if (service != null) {
      TextButton(onClick = { open = true }, enabled = !callInProgress) {
        Text(ravenText("Відкрити", "Открыть", "Open"))
      }
    }
  }
  // The remembered states below exist only inside this branch, so closing the dialog discards them
  // and reopening starts a fresh download.
  if (open && service != null && !callInProgress) {
    var ready by remember(attachment, service) { mutableStateOf(false) }
    var failed by remember(attachment, service) { mutableStateOf(false) }
    var retry by remember(attachment, service) { mutableIntStateOf(0) }
    // The lambda is remembered, so the player receives the same reader factory across
    // recompositions until the attachment or service changes.
    val openReader = remember(attachment, service) { { service.openReader(attachment) } }
    // Because retry is a key, incrementing it cancels any running download and starts the effect
    // again. Clearing both flags first brings back the progress indicator.
    LaunchedEffect(attachment, service, retry) {
      failed = false
      ready = false
      try {
        service.download(attachment) {}
        ready = true
      } catch (cancelled: CancellationException) {
        throw cancelled
      } catch (error: Exception) {
        failed = true
      }
    }
    // While the chat is covered, the dialog is not shown, but open stays true and the download
    // effect keeps running.
    if (!LocalRavenChatCovered.current) {
      // SecureOn sets the window's secure flag, which blocks screenshots and screen recording of
      // the dialog.
      Dialog(
        onDismissRequest = { open = false },
        properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn),
      ) {
        Surface(color = RavenColors.surface) {
          Column(modifier = Modifier.padding(16.dp)) {
            Text(
              ravenText("Голосове повідомлення", "Голосовое сообщение", "Voice message"),
              style = MaterialTheme.typography.titleMedium,
            )
            when {
              // Here callInProgress is always false because of the guard above.
              ready -> EncryptedVoicePlayer(attachment.fileId, openReader, callInProgress)
              failed -> {
                Text(
                  ravenText(
                    "Повідомлення недоступне або не пройшло перевірку цілісності",
                    "Сообщение недоступно или не прошло проверку целостности",
                    "Message unavailable or integrity check failed",
                  ),
                  color = RavenColors.warning,
                )
                TextButton(onClick = { retry += 1 }) { Text(ravenText("Повторити", "Повторить", "Retry")) }
              }
              else -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp))
            }
            TextButton(onClick = { open = false }) { Text(ravenText("Закрити", "Закрыть", "Close")) }
          }
        }
      }
    }
  }
}
