package com.taltavex.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.messaging.SecureAttachment

// Body of the secure media viewer: a top bar with a close button, then either the error state
// with a retry button, a progress indicator, or the player matching the attachment type.
@Composable
private fun SecureMediaViewerContent(
    attachment: SecureAttachment,
    reader: () -> SecureAttachmentReader,
    onClose: () -> Unit,
    failed: MutableState<Boolean>,
    attempt: MutableIntState,
    ready: MutableState<Boolean>,
    progress: MutableFloatState,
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
                    ukrainian = "Захищене вкладення",
                    russian = "Защищённое вложение",
                    english = "Encrypted attachment",
                ))
        }
        // The branch order matters. A failure shows the error even when ready is false, and a
        // player appears only once nothing has failed and ready is true.
        if (failed.value) {
            Column(
                modifier = Modifier
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Text(
                    text = ravenText(
                        ukrainian = "Файл недоступний або не пройшов перевірку цілісності. На сервері файли зберігаються 7 днів.",
                        russian = "Файл недоступен или не прошёл проверку целостности. На сервере файлы хранятся 7 дней.",
                        english = "File unavailable or integrity check failed. Server retention is 7 days.",
                    ))
                TextButton(
                    onClick = {
                        attempt.intValue = attempt.intValue + 1
                    },
                    content = {
                        Text(
                            text = ravenText(
                                ukrainian = "Повторити",
                                russian = "Повторить",
                                english = "Retry",
                            ))
                    },
                )
            }
        } else if (ready.value.not()) {
            Box(
                modifier = Modifier.fillMaxSize(1.0f),
                contentAlignment = Alignment.Center) {
                // The progress is passed as a lambda, so the float is read when the indicator
                // draws. Progress updates then redraw only the indicator instead of recomposing
                // this whole body.
                CircularProgressIndicator(
                    progress = {
                        progress.floatValue
                    },
                )
            }
        } else if (attachment.isAudio()) {
            // The players get the reader factory rather than an opened reader, so each one opens
            // it itself.
            EncryptedVoicePlayer(
                contentId = attachment.fileId,
                openReader = reader,
                )
        } else if (attachment.isVideo()) {
            // The video player gets no contentId, unlike the voice and image players.
            EncryptedVideo(
                openReader = reader,
                )
        } else {
            EncryptedImage(
                contentId = attachment.fileId,
                openReader = reader,
                )
        }
    }
}
