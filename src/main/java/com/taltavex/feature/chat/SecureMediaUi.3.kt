package com.taltavex.feature.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.messaging.SecureAttachment
import com.taltavex.core.messaging.SecureAttachmentService

/**
 * Bubble секьюрного вкладення. Парсимо текст повідомлення,
 * показуємо тип файлу, розмір і кнопку «Відкрити», що відкриває viewer.
 */
@Composable
fun SecureMediaBubble(text: String, service: SecureAttachmentService?) {
    val att = remember(text) { SecureAttachment.parse(text) }
    // Keyed on text like the parse, so new message text also resets the viewer to closed.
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
        // Rounds up to whole kilobytes, so 1 byte shows 1 KB, 1024 shows 1 KB and 1025 shows 2 KB;
        // only a size of 0 shows 0 KB.
        val sizeKb = (att.size + 1023) / 1024
        Text("$sizeKb KB · E2EE", color = RavenColors.muted, style = MaterialTheme.typography.labelSmall)
        if (service != null) {
            TextButton(onClick = { showViewer.value = true }) {
                Text(ravenText("Відкрити", "Открыть", "Open"))
            }
        }
    }
    // Service is checked again because it can turn null on a later recomposition while the flag
    // stays set.
    if (showViewer.value && service != null) {
        SecureMediaViewer(
            attachment = att,
            service = service,
            onClose = { showViewer.value = false },
        )
    }
}
