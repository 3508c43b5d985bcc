/*
 * Builds the chat composer UI with Jetpack Compose: a bottom dock with a text field and buttons, a
 * bottom-sheet menu of attachment and privacy actions, and a privacy sheet that wraps content
 * supplied by the caller. The caller owns all state: the draft text, the flags and the callbacks
 * come in as parameters, and only sheet and scroll state are remembered here. A nullable callback
 * decides whether a control is shown at all, while the Boolean flags only enable or disable
 * controls that are shown. Both sheets use the private heading row, and each menu entry is drawn
 * by the private action button. Neither sheet composes anything while LocalRavenChatCovered reads
 * true.
 */
package com.taltavex.feature.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taltavex.core.designsystem.LocalRavenChatCovered
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText

/**
 * Draws the dock as optional policy chip, attach button, text field and one round button whose
 * role switches between send and voice recording. Text edits go out through onTextChanged, and the
 * caller must pass the new value back as text for the field to change.
 */
@Composable
internal fun ChatComposerDock(
    text: String,
    sendPending: Boolean,
    enabled: Boolean,
    transportReady: Boolean,
    onTextChanged: (String) -> Unit,
    onSend: () -> Unit,
    onAttachments: (() -> Unit)?,
    onRecordVoice: (() -> Unit)?,
    voiceRecordEnabled: Boolean,
    activePolicySummary: String?,
    onPrivacy: (() -> Unit)?,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("chat-composer-dock"),
        color = RavenColors.background,
    ) {
        // imePadding comes before navigationBarsPadding so the dock sits above the keyboard when
        // it is open and above the navigation bar otherwise. Compose's inset modifiers consume
        // what an outer one has already applied, so the bar inset is not added on top of the
        // keyboard inset.
        Column(
            modifier = Modifier
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The chip needs both a summary and a privacy callback. With only one of them
            // non-null, nothing is drawn and the row below moves to the top.
            if (activePolicySummary != null && onPrivacy != null) {
                // The summary is cut to two lines with an ellipsis. The 48 dp minimum height keeps
                // the chip a full touch target even when its text fits on one line.
                AssistChip(
                    onClick = onPrivacy,
                    label = {
                        Text(
                            text = activePolicySummary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                    },
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("chat-policy-summary"),
                    leadingIcon = { Icon(Icons.Outlined.Timer, contentDescription = null) },
                    colors = AssistChipDefaults.assistChipColors(
                        containerColor = RavenColors.accentContainer,
                        labelColor = RavenColors.accent,
                        leadingIconContentColor = RavenColors.accent,
                    ),
                )
            }
            // Bottom alignment keeps the buttons next to the last line of the field as it grows
            // from one line to five. The small bottom paddings on the 48 dp and 52 dp buttons are
            // there to line them up with the field's lower edge.
            Row(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // With no attachments callback the button is left out and the text field takes the
                // freed width through its weight.
                if (onAttachments != null) {
                    // The attach button turns off while a send is pending, but the text field only
                    // follows enabled. The user can therefore keep typing during a pending send
                    // but cannot open the menu.
                    FilledTonalIconButton(
                        onClick = onAttachments,
                        modifier = Modifier
                            .padding(bottom = 4.dp)
                            .size(48.dp)
                            .testTag("chat-attach"),
                        enabled = enabled && !sendPending,
                        shape = CircleShape,
                        colors = IconButtonDefaults.filledTonalIconButtonColors(
                            containerColor = RavenColors.elevated,
                            contentColor = RavenColors.text,
                        ),
                    ) {
                        // ravenText receives this label in three languages. The same three strings
                        // head the attachment menu.
                        Icon(
                            Icons.Outlined.Add,
                            contentDescription = ravenText(
                                "Додати до розмови",
                                "Добавить в разговор",
                                "Add to conversation",
                            ),
                        )
                    }
                }
                // The field stays editable regardless of transportReady. That flag only changes
                // the placeholder and the send button's description, not whether text can be
                // entered.
                OutlinedTextField(
                    value = text,
                    onValueChange = onTextChanged,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("chat-composer"),
                    enabled = enabled,
                    readOnly = false,
                    placeholder = {
                        Text(
                            text = if (transportReady) {
                                // The wording shown depends only on transportReady. The same flag
                                // chooses between the encrypted and local wording of the send
                                // button's description further down.
                                ravenText(
                                    "Захищене повідомлення",
                                    "Защищённое сообщение",
                                    "Message securely",
                                )
                            } else {
                                ravenText("Зберегти локально", "Сохранить локально", "Store locally")
                            },
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    },
                    maxLines = 5,
                    minLines = 1,
                    shape = RoundedCornerShape(26.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = RavenColors.elevated,
                        unfocusedContainerColor = RavenColors.surface,
                        focusedBorderColor = RavenColors.accent,
                        unfocusedBorderColor = RavenColors.border,
                    ),
                )
                // An empty draft turns the send button into the voice recorder.
                val showRecordButton = text.isBlank() && onRecordVoice != null
                // isBlank also counts whitespace-only drafts as empty, so "   " shows the mic.
                // checkNotNull cannot throw here, because showRecordButton is true only when
                // onRecordVoice is non-null; it is needed because the null check inside the val
                // does not smart-cast the parameter. Examples: with text "hi", enabled and no
                // pending send, the send button is active. With text "  " and voiceRecordEnabled
                // false, the mic is shown but disabled. With text "  " and no record callback, the
                // send button is shown and disabled because the text is blank.
                FilledIconButton(
                    onClick = if (showRecordButton) checkNotNull(onRecordVoice) else onSend,
                    modifier = Modifier
                        .padding(bottom = 2.dp)
                        .size(52.dp)
                        .testTag(if (showRecordButton) "voice-record" else "chat-send"),
                    enabled = if (showRecordButton) enabled && !sendPending && voiceRecordEnabled else enabled && !sendPending && text.isNotBlank(),
                    shape = CircleShape,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = RavenColors.accent,
                        contentColor = RavenColors.background,
                    ),
                ) {
                    // Icon, description and test tag all follow showRecordButton, so UI tests find
                    // either "voice-record" or "chat-send", never both at once.
                    Icon(
                        if (showRecordButton) Icons.Outlined.Mic else Icons.Outlined.Send,
                        contentDescription = if (showRecordButton) {
                            ravenText(
                                "Записати голосове",
                                "Записать голосовое",
                                "Record voice message",
                            )
                        } else {
                            // This branch is reached only in send mode. transportReady picks
                            // between the encrypted-send and store-locally descriptions.
                            if (transportReady) {
                                ravenText(
                                    "Надіслати зашифроване повідомлення",
                                    "Отправить зашифрованное сообщение",
                                    "Send encrypted message",
                                )
                            } else {
                                ravenText(
                                    "Зберегти повідомлення локально",
                                    "Сохранить сообщение локально",
                                    "Store message locally",
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Lists up to four actions, each shown only when its callback is non-null, so the menu can be
 * empty apart from its heading. None of the entries closes the sheet by itself; closing happens
 * through onDismiss, which the sheet's own dismiss gesture and the close button both call.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatAttachmentMenu(
    onDismiss: () -> Unit,
    onPickPhoto: (() -> Unit)?,
    onPickVideo: (() -> Unit)?,
    mediaPickEnabled: Boolean,
    onRecordVoice: (() -> Unit)?,
    voiceRecordEnabled: Boolean,
    onPrivacy: (() -> Unit)?,
) {
    // When the local reads true the function returns before composing the sheet, so the sheet
    // vanishes without calling onDismiss. The caller's "menu open" state stays set and the sheet
    // comes back once the local turns false.
    if (LocalRavenChatCovered.current) return
    // skipPartiallyExpanded makes the sheet open fully expanded rather than stopping at half
    // height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = RavenColors.surface,
    ) {
        // verticalScroll is applied before the paddings, so the padding scrolls along with the
        // entries. Entries remain reachable on short screens or in landscape.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("chat-attachment-menu")
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ComposerSheetHeading(
                title = ravenText(
                    "Додати до розмови",
                    "Добавить в разговор",
                    "Add to conversation",
                ),
                onDismiss = onDismiss,
                closeTag = "chat-attachment-close",
            )
            if (onPickPhoto != null) {
                // Photo and video share the mediaPickEnabled flag, so one flag turns both off
                // together. The 64 MB figure in the subtitle is display text only; nothing in this
                // function checks a file's size.
                ComposerMenuAction(
                    icon = Icons.Outlined.Photo,
                    title = ravenText("Фото", "Фото", "Photo"),
                    subtitle = ravenText(
                        "Із галереї · до 64 МБ",
                        "Из галереи · до 64 МБ",
                        "From your gallery · up to 64 MB",
                    ),
                    tag = "chat-attach-photo",
                    enabled = mediaPickEnabled,
                    onClick = onPickPhoto,
                )
            }
            if (onPickVideo != null) {
                ComposerMenuAction(
                    icon = Icons.Outlined.Videocam,
                    title = ravenText("Відео", "Видео", "Video"),
                    subtitle = ravenText(
                        "Із галереї · до 64 МБ",
                        "Из галереи · до 64 МБ",
                        "From your gallery · up to 64 MB",
                    ),
                    tag = "chat-attach-video",
                    enabled = mediaPickEnabled,
                    onClick = onPickVideo,
                )
            }
            // Voice uses voiceRecordEnabled, the same flag the dock's mic button uses. The two
            // entry points are therefore enabled or disabled together.
            if (onRecordVoice != null) {
                ComposerMenuAction(
                    icon = Icons.Outlined.Mic,
                    title = ravenText(
                        "Голосове повідомлення",
                        "Голосовое сообщение",
                        "Voice message",
                    ),
                    subtitle = ravenText(
                        "Запис і прослуховування · до 3 хв",
                        "Запись и прослушивание · до 3 мин",
                        "Record and review · up to 3 min",
                    ),
                    tag = "chat-attach-voice",
                    enabled = voiceRecordEnabled,
                    onClick = onRecordVoice,
                )
            }
            if (onPrivacy != null) {
                // Unlike the other entries, privacy is enabled whenever its callback is present.
                ComposerMenuAction(
                    icon = Icons.Outlined.Timer,
                    title = ravenText(
                        "Приватність повідомлень",
                        "Приватность сообщений",
                        "Message privacy",
                    ),
                    subtitle = ravenText(
                        "Зникнення та один перегляд",
                        "Исчезновение и один просмотр",
                        "Disappearing and view-once media",
                    ),
                    tag = "chat-privacy-settings",
                    enabled = true,
                    onClick = onPrivacy,
                )
            }
            // Extra space at the end keeps the last entry clear of the sheet's lower edge.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Provides the frame for privacy settings: a heading, one explanatory line, then the caller's
 * content. It follows the same covered-screen and dismiss rules as the attachment menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatComposerPrivacySheet(
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    if (LocalRavenChatCovered.current) return
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = RavenColors.surface,
    ) {
        // content is measured inside a vertically scrolling column. A lazy list with unbounded
        // height placed in it would fail to measure, so plain column layouts suit it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("chat-privacy-sheet")
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ComposerSheetHeading(
                title = ravenText(
                    "Приватність повідомлень",
                    "Приватность сообщений",
                    "Message privacy",
                ),
                onDismiss = onDismiss,
                closeTag = "chat-privacy-close",
            )
            Text(
                text = ravenText(
                    "Для наступних повідомлень у цій розмові.",
                    "Для следующих сообщений в этом разговоре.",
                    "For the next messages in this conversation.",
                ),
                color = RavenColors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // content is composed between the explanatory text and the trailing spacer, with 12 dp
            // between items, so its own top-level items pick up that spacing.
            content()
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Shared by both sheets. closeTag gives each sheet's close button its own test tag, while the
 * title and close action come from the caller.
 */
@Composable
private fun ComposerSheetHeading(
    title: String,
    onDismiss: () -> Unit,
    closeTag: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the title take all width not used by the 48 dp close button, pinning
        // that button to the end even for short titles.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge,
        )
        IconButton(
            onClick = onDismiss,
            modifier = Modifier
                .size(48.dp)
                .testTag(closeTag),
        ) {
            Icon(
                Icons.Outlined.Close,
                contentDescription = ravenText(
                    "Закрити",
                    "Закрыть",
                    "Close",
                ),
            )
        }
    }
}

/**
 * One full-width menu row: leading icon, then title and subtitle stacked, then a chevron.
 * OutlinedButton lays its content out in a row, which is what allows weight on the column.
 */
@Composable
private fun ComposerMenuAction(
    icon: ImageVector,
    title: String,
    subtitle: String,
    tag: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 68.dp)
            .testTag(tag),
        enabled = enabled,
        shape = RoundedCornerShape(20.dp),
        border = BorderStroke(1.dp, RavenColors.border),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = RavenColors.elevated, contentColor = RavenColors.text),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // The explicit tint overrides the button's disabled content color. It has to be switched
        // by hand here, or a disabled row would still show an accent-colored icon.
        val iconColor = if (enabled) RavenColors.accent else RavenColors.muted
        // Both icons have a null description because the title text already names the action for
        // accessibility.
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = iconColor)
        Spacer(Modifier.width(14.dp))
        // The weighted column absorbs the spare width, which pushes the chevron to the end. Long
        // subtitles wrap instead of squeezing the icons.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = title, style = MaterialTheme.typography.titleSmall)
            Text(text = subtitle, color = RavenColors.muted, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(8.dp))
        // The chevron has no tint, so it follows the button's content color, including the
        // disabled color.
        Icon(Icons.Outlined.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp))
    }
}
