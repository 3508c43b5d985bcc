/*
 * Renders one call-history entry as a tappable row with a direction icon, name, summary line,
 * start time and a redial button, and opens a details dialog when the row is tapped. Every visible
 * label comes from ravenText with three language variants. Whether the dialog is shown is local
 * state tied to the entry key. The dialog's Call button and the row's redial button both invoke
 * the same onCall callback and are both disabled by enabled. Two private helpers format the start
 * timestamp and the duration.
 */
package com.taltavex.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CallMade
import androidx.compose.material.icons.outlined.CallMissed
import androidx.compose.material.icons.outlined.CallReceived
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taltavex.core.calls.CallHistoryDirection
import com.taltavex.core.calls.CallHistoryEntry
import com.taltavex.core.calls.CallHistoryOutcome
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun CallHistoryRow(
    entry: CallHistoryEntry,
    displayName: String?,
    enabled: Boolean,
    onCall: () -> Unit,
) {
    // Keying remember on entry.key resets the dialog to closed when this slot is recomposed with a
    // different entry, so one entry's open dialog does not carry over to another.
    var showDetails by remember(entry.key) { mutableStateOf(false) }
    // A null or blank display name falls back to the account id with an @ prefix, e.g. null with
    // id abc shows @abc.
    val name = displayName?.takeIf { it.isNotBlank() } ?: "@${entry.peerAccountId}"
    val incoming = entry.direction == CallHistoryDirection.INCOMING
    val direction = if (incoming) {
        ravenText("Вхідний", "Входящий", "Incoming")
    } else {
        ravenText("Вихідний", "Исходящий", "Outgoing")
    }
    // With no else branch, this when must cover every outcome, so a new outcome value will not
    // compile until it gets a label here.
    val outcome = when (entry.outcome) {
        CallHistoryOutcome.COMPLETED -> ravenText("Завершений", "Завершён", "Completed")
        CallHistoryOutcome.MISSED -> ravenText("Пропущений", "Пропущенный", "Missed")
        CallHistoryOutcome.DECLINED -> ravenText("Відхилений", "Отклонён", "Declined")
        CallHistoryOutcome.CANCELLED -> ravenText("Скасований", "Отменён", "Cancelled")
        CallHistoryOutcome.NO_ANSWER -> ravenText("Без відповіді", "Без ответа", "No answer")
        CallHistoryOutcome.FAILED -> ravenText("Не вдалося з’єднати", "Не удалось соединить", "Could not connect")
        CallHistoryOutcome.INTERRUPTED -> ravenText("Перерваний", "Прерван", "Interrupted")
        CallHistoryOutcome.IN_PROGRESS -> ravenText("Триває", "В процессе", "In progress")
    }
    // Any media mode other than AUDIO_VIDEO is labelled as a voice call.
    val media = if (entry.mediaMode == CallMediaMode.AUDIO_VIDEO) {
        ravenText("Відеодзвінок", "Видеозвонок", "Video call")
    } else {
        ravenText("Голосовий дзвінок", "Голосовой звонок", "Voice call")
    }
    // The duration appears only if the call both connected and ended and the entry is not
    // recovered; otherwise it is null, which hides it from the dialog and the summary line. The
    // text is built from durationMillis, not from the two timestamps.
    val duration = if (
        entry.connectedAtEpochMillis != null &&
        entry.endedAtEpochMillis != null &&
        !entry.recovered
    ) historyDuration(entry.durationMillis) else null
    // Only incoming missed calls get the missed icon and the error colour; an outgoing entry
    // marked MISSED still uses the outgoing icon.
    val missedIncoming = incoming && entry.outcome == CallHistoryOutcome.MISSED

    if (showDetails) {
        // The dialog's confirm button first hides the dialog and then calls onCall. It is disabled
        // together with the row's redial button. Close and outside taps only hide the dialog.
        AlertDialog(
            onDismissRequest = { showDetails = false },
            title = { Text(name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The handle is listed even when the title already fell back to it.
                    Text("@${entry.peerAccountId}")
                    Text("$direction · $media")
                    Text(outcome)
                    Text(historyDate(entry.startedAtEpochMillis))
                    duration?.let {
                        Text(
                            ravenText("Тривалість: $it", "Длительность: $it", "Duration: $it"),
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDetails = false
                        onCall()
                    },
                    enabled = enabled,
                ) {
                    Text(ravenText("Зателефонувати", "Позвонить", "Call"))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDetails = false }) {
                    Text(ravenText("Закрити", "Закрыть", "Close"))
                }
            },
        )
    }

    // clickable comes before padding, so the padded area also opens the dialog. Both test tags
    // embed entry.key, so keys must be unique among the rows on screen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("call-history-${entry.key}")
            .clickable { showDetails = true }
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = when {
                // The missed case is checked first because a missed incoming call would also match
                // the plain incoming branch.
                missedIncoming -> Icons.Outlined.CallMissed
                incoming -> Icons.Outlined.CallReceived
                else -> Icons.Outlined.CallMade
            },
            contentDescription = direction,
            tint = if (missedIncoming) MaterialTheme.colorScheme.error else RavenColors.protected,
        )
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all leftover width, keeping the redial button at the
        // end while long names ellipsize.
        Column(Modifier.weight(1f)) {
            Text(
                name,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = if (missedIncoming) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
            )
            // Parts are joined with a middle dot, e.g. Incoming · Completed · 01:05.
            Text(
                buildString {
                    append(direction)
                    append(" · ")
                    append(outcome)
                    duration?.let {
                        append(" · ")
                        append(it)
                    }
                },
                style = MaterialTheme.typography.bodySmall,
                color = RavenColors.muted,
            )
            Text(
                historyDate(entry.startedAtEpochMillis),
                style = MaterialTheme.typography.labelSmall,
                color = RavenColors.muted,
            )
        }
        // Redial calls onCall directly without opening the dialog.
        IconButton(
            onClick = onCall,
            enabled = enabled,
            modifier = Modifier.testTag("call-history-redial-${entry.key}"),
        ) {
            Icon(
                imageVector = if (entry.mediaMode == CallMediaMode.AUDIO_VIDEO) {
                    Icons.Outlined.Videocam
                } else {
                    Icons.Outlined.Call
                },
                contentDescription = ravenText("Зателефонувати", "Позвонить", "Call"),
                tint = if (enabled) RavenColors.protected else RavenColors.muted,
            )
        }
    }
}

/**
 * Uses the device's default zone and locale with a 24-hour day.month.year pattern, building a new
 * formatter on each call.
 */
private fun historyDate(epochMillis: Long): String =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.getDefault())
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(epochMillis))

private fun historyDuration(millis: Long): String {
    // Negative input is clamped to zero and any sub-second remainder is dropped, e.g. 65,999 ms
    // becomes 65 s.
    val totalSeconds = millis.coerceAtLeast(0L) / 1_000L
    val hours = totalSeconds / 3_600L
    val minutes = totalSeconds / 60L % 60L
    val seconds = totalSeconds % 60L
    // 3,725,000 ms is 3725 s, which prints as 1:02:05. Under an hour, total minutes and seconds
    // print as 01:05. Locale.ROOT keeps the digits ASCII whatever the device locale.
    return if (hours > 0L) String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
    else String.format(Locale.ROOT, "%02d:%02d", totalSeconds / 60L, seconds)
}
