/*
 * Renders the composer controls for disappearing messages: a timer button that opens a dropdown of
 * expiry durations, a one-view media chip, and notes that depend on the current choice. The
 * composable does not keep the selection itself. Each change builds a copy of the incoming
 * EphemeralComposerSelection and passes it to onSelection, so the caller must feed the new value
 * back before the display updates. The only local state is whether the dropdown is open, and all
 * visible text comes from three-language ravenText calls.
 */
package com.taltavex.feature.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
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
import androidx.compose.ui.unit.dp
import com.taltavex.core.designsystem.LocalRavenChatCovered
import com.taltavex.core.designsystem.ravenText

@Composable
internal fun EphemeralComposerControls(
    selection: EphemeralComposerSelection,
    enabled: Boolean,
    onSelection: (EphemeralComposerSelection) -> Unit,
) {
    // Remembered flag, so the menu's open state survives recomposition but resets when this
    // composable leaves the composition.
    var expanded by remember { mutableStateOf(false) }
    val disabledLabel = ravenText("Вимкнено", "Выключено", "Off")
    val hourLabel = ravenText("1 година", "1 час", "1 hour")
    val dayLabel = ravenText("24 години", "24 часа", "24 hours")
    val weekLabel = ravenText("7 днів", "7 дней", "7 days")
    // Expiry choices in milliseconds; null disables the timer.
    val options = listOf<Pair<Long?, String>>(
        null to disabledLabel,
        3_600_000L to hourLabel,
        86_400_000L to dayLabel,
        604_800_000L to weekLabel,
    )
    // first throws NoSuchElementException when selection.ttlMillis matches none of the four
    // options (for example 7_200_000L), so callers may only pass null, one hour, 24 hours or 7
    // days.
    val selectedLabel = options.first { (ttlMillis, _) -> ttlMillis == selection.ttlMillis }.second

    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Box(contentAlignment = Alignment.TopStart) {
            // Clicking only opens the menu. The 48.dp minimum height keeps the button at least
            // that tall even though its content is smaller.
            TextButton(
                onClick = { expanded = true },
                enabled = enabled,
                modifier = Modifier.heightIn(min = 48.dp).testTag("ephemeral-expiry-choice"),
            ) {
                Icon(Icons.Outlined.Timer, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text(
                    ravenText("Зникає: ", "Исчезает: ", "Disappears: ") + selectedLabel,
                )
            }
            // The menu is shown only while expanded, enabled and not covered. Disabling or
            // covering does not clear expanded, so the menu reappears once both conditions allow
            // it again, unless it was dismissed first.
            DropdownMenu(
                expanded = expanded && enabled && !LocalRavenChatCovered.current,
                onDismissRequest = { expanded = false },
            ) {
                // Each item closes the menu before reporting the new duration, and it keeps
                // oneViewMedia from the current selection. The tag maps null to 0, so Off is
                // tagged ephemeral-expiry-option-0 and one hour is tagged
                // ephemeral-expiry-option-3600000.
                options.forEach { (ttlMillis, label) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            expanded = false
                            onSelection(selection.copy(ttlMillis = ttlMillis))
                        },
                        modifier = Modifier.testTag("ephemeral-expiry-option-${ttlMillis ?: 0L}"),
                    )
                }
            }
        }
        // Toggles oneViewMedia while keeping the current ttlMillis. The chip and the timer button
        // share the same enabled flag.
        FilterChip(
            selected = selection.oneViewMedia,
            onClick = {
                onSelection(
                    selection.copy(
                        oneViewMedia = !selection.oneViewMedia,
                    ),
                )
            },
            label = { Text(ravenText("Один перегляд", "Один просмотр", "One view")) },
            modifier = Modifier.heightIn(min = 48.dp).testTag("ephemeral-one-view-choice"),
            enabled = enabled,
        )
        // The timing and transfer note appears only when a duration is selected.
        if (selection.ttlMillis != null) {
            Text(
                ravenText(
                    "Час відлічується після підготовки до надсилання. " +
                        "Ці повідомлення не потрапляють до архіву переносу.",
                    "Время отсчитывается после подготовки к отправке. " +
                        "Эти сообщения не попадают в архив переноса.",
                    "Time starts when sending is prepared. These messages " +
                        "are excluded from history transfer.",
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The one-view note appears whenever the chip is on. Its closing sentence depends on
        // whether a timer is also set.
        if (selection.oneViewMedia) {
            Text(
                ravenText(
                    "Один перегляд на весь акаунт. Для відкриття потрібен інтернет. ",
                    "Один просмотр на весь аккаунт. Для открытия нужен интернет. ",
                    "One view across the account. Opening requires internet. ",
                ) + if (selection.ttlMillis == null) {
                    // With no timer, this sentence states the 24-hour wait for unopened media.
                    // With a timer, an empty string is appended, so the text ends with the
                    // trailing space of the first part.
                    ravenText(
                        "Строк очікування — 24 години.",
                        "Срок ожидания — 24 часа.",
                        "Unopened media expires after 24 hours.",
                    )
                } else {
                    ""
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The restart warning shows when either feature is active, so it appears alongside one or
        // both of the notes above.
        if (selection.ttlMillis != null || selection.oneViewMedia) {
            Text(
                ravenText(
                    "Надіслана зникаюча переписка стане недоступною " +
                        "після перезавантаження телефона.",
                    "Отправленная исчезающая переписка станет " +
                        "недоступна после перезагрузки телефона.",
                    "Sent disappearing content becomes unavailable " +
                        "after the phone restarts.",
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
