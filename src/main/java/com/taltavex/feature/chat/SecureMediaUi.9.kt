package com.taltavex.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.messaging.SecureAttachment

// Full-screen content of the history-transfer media viewer: a close button with a caption,
// then the player or preview that matches the attachment type.
@Composable
private fun historyTransferMediaViewer(
    attachment: SecureAttachment?,
    reader: () -> SecureAttachmentReader,
    onClose: () -> Unit
) {
    // System bar padding keeps the close button clear of the status and navigation bars.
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
        // A null attachment shows only the caption-style notice; no player is created.
        if (attachment == null) {
            Text(ravenText("Вкладення недоступне", "Вложение недоступно", "Attachment unavailable"))
        } else if (attachment.isAudio()) {
            // The reader factory is handed on as is, so this screen never builds a reader itself.
            EncryptedVoicePlayer(attachment.fileId, reader)
        } else if (attachment.isVideo()) {
            EncryptedVideo(reader)
        } else {
            // Any attachment that is neither audio nor video falls through to the image preview,
            // so unknown types are shown as images.
            EncryptedImage(attachment.fileId, reader)
        }
    }
}
