package com.taltavex.feature.chat

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import com.taltavex.core.designsystem.LocalRavenChatCovered
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.messaging.SecureAttachment
import com.taltavex.core.messaging.SecureAttachmentReader
import com.taltavex.core.messaging.SecureAttachmentService
import java.util.concurrent.CancellationException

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
  val reader = remember(service, attachment) { { service.openReader(attachment) as SecureAttachmentReader } }
  var ready by remember { mutableStateOf(false) }
  var failed by remember { mutableStateOf(false) }
  var progress by remember { mutableFloatStateOf(0f) }
  var attempt by remember { mutableIntStateOf(0) } // bumping this re-runs the download

  LaunchedEffect(attempt) {
    // Clear the previous outcome so a retry shows progress rather than the old error.
    failed = false
    ready = false
    try {
      service.download(attachment) { progress = it }
      ready = true
    } catch (cancelled: CancellationException) {
      throw cancelled
    } catch (failure: Exception) {
      failed = true
    }
  }

  // The effect is declared before this early return, so the download keeps running while the chat
  // is covered and only the dialog is withheld.
  val covered = LocalRavenChatCovered.current
  if (covered) return

  Dialog(
    onDismissRequest = onClose,
    properties =
      DialogProperties(
        usePlatformDefaultWidth = false,
        securePolicy = SecureFlagPolicy.SecureOn,
      ),
  ) {
    // Together with usePlatformDefaultWidth = false, this makes the dialog cover the whole screen.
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
