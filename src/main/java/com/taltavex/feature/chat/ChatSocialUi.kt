/*
 * Renders the reply and reaction parts of a chat message with Compose, holding no state of its
 * own: every value comes from the passed preview or message, and every change goes back through
 * callbacks. replyLabel turns a ChatReplyPreview into one line of text. ReplyQuote shows that line
 * under the quoted author. ReplyComposerPreview uses ReplyQuote to show the reply being composed,
 * with a cancel button. MessageActionsSheet and MessageReactions both report reactions as a
 * nullable String and toggle on the message's reactedByMe flags, so the sheet and the chips ask
 * for the same change.
 */
package com.taltavex.feature.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Reply
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taltavex.core.designsystem.LocalRavenChatCovered
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.messaging.ChatReactionEmoji
import com.taltavex.core.messaging.ChatReplyPreview
import com.taltavex.core.messaging.ChatReplyPreviewKind
import com.taltavex.core.messaging.LocalChatMessage

/**
 * The when is an expression, so it must cover every ChatReplyPreviewKind. Only TEXT shows the
 * preview's own content. Every media kind shows a fixed kind name passed to ravenText as
 * Ukrainian, Russian and English variants.
 */
@Composable
fun replyLabel(preview: ChatReplyPreview): String =
    when (preview.kind) {
        // The text is passed through unchanged, so an empty preview text gives an empty second
        // line in ReplyQuote.
        ChatReplyPreviewKind.TEXT -> preview.text
        ChatReplyPreviewKind.PHOTO -> ravenText("Фото", "Фото", "Photo")
        ChatReplyPreviewKind.VIDEO -> ravenText("Відео", "Видео", "Video")
        ChatReplyPreviewKind.VOICE -> ravenText("Голосове повідомлення", "Голосовое сообщение", "Voice message")
        ChatReplyPreviewKind.FILE -> ravenText("Файл", "Файл", "File")
    }

/**
 * The quote is interactive only when onClick is given. With null, no clickable modifier is
 * attached, so it gets no ripple and no click semantics.
 */
@Composable
internal fun ReplyQuote(
    preview: ChatReplyPreview,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // The caller's modifier comes first and the click is chained after it, so a weight or size set
    // by the caller still applies to the whole surface.
    Surface(
        modifier = modifier.then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = MaterialTheme.shapes.small,
        color = RavenColors.accent.copy(alpha = 0.085f),
        border = BorderStroke(1.dp, RavenColors.accent.copy(alpha = 0.18f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                imageVector = Icons.Outlined.Reply,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = RavenColors.accent,
            )
            // The weight gives the text column all the width left after the 18dp icon and the 9dp
            // gap. Long text therefore ellipsizes instead of pushing the icon out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // The author is shown as the raw account id, cut to one line.
                Text(
                    text = preview.reference.authorAccountId,
                    style = MaterialTheme.typography.labelMedium,
                    color = RavenColors.accent,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The label may take up to two lines, so a TEXT preview shows more of the quoted
                // message than the author line does.
                Text(
                    text = replyLabel(preview),
                    style = MaterialTheme.typography.bodySmall,
                    color = RavenColors.muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * A null preview falls back to a generic localized caption in the accent colour. The cancel button
 * is still shown, so the reply can be dropped even when no quote could be built.
 */
@Composable
internal fun ReplyComposerPreview(
    preview: ChatReplyPreview?,
    pending: Boolean,
    onCancel: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .testTag("reply-composer"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (preview != null) {
            ReplyQuote(
                preview = preview,
                modifier = Modifier.weight(1f),
            )
        } else {
            Text(
                text = ravenText("Відповідь на повідомлення", "Ответ на сообщение", "Reply to message"),
                modifier = Modifier.weight(1f),
                color = RavenColors.accent,
            )
        }
        // While pending is true, the cancel button is disabled, so onCancel cannot fire during
        // that time.
        IconButton(
            onClick = onCancel,
            modifier = Modifier.testTag("reply-cancel"),
            enabled = !pending,
        ) {
            Icon(Icons.Filled.Close, ravenText("Скасувати відповідь", "Отменить ответ", "Cancel reply"))
        }
    }
}

/**
 * When the chat is covered, nothing is composed and onDismiss is not called. The caller's state
 * still holds the sheet as open, so the sheet comes back once the cover is lifted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MessageActionsSheet(
    message: LocalChatMessage,
    enabled: Boolean,
    onReply: () -> Unit,
    onReaction: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // The sheet is not shown while the chat is covered by the shield.
    if (!LocalRavenChatCovered.current) {
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            containerColor = RavenColors.surface,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    text = ravenText("Повідомлення", "Сообщение", "Message"),
                    style = MaterialTheme.typography.titleLarge,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // There is one button per entry in ChatReactionEmoji.values, in that order. A
                    // button counts as selected only if the message has a reaction with the same
                    // emoji that reactedByMe marks as mine. For example, tapping an unselected
                    // emoji E sends E, while tapping E again when it is selected sends null.
                    ChatReactionEmoji.values.forEach { emoji ->
                        val selected = message.reactions.any { it.emoji == emoji && it.reactedByMe }
                        // The enabled flag gates every reaction button and the reply button
                        // together.
                        FilledTonalIconButton(
                            // A null reaction removes the own reaction.
                            onClick = { onReaction(if (selected) null else emoji) },
                            enabled = enabled,
                            modifier = Modifier
                                .size(48.dp)
                                .testTag("reaction-select-$emoji"),
                            colors = IconButtonDefaults.filledTonalIconButtonColors(
                                containerColor = if (selected) RavenColors.accentContainer else RavenColors.elevated,
                            ),
                        ) {
                            Text(emoji, style = MaterialTheme.typography.titleLarge)
                        }
                    }
                }
                // Tapping Reply only calls onReply; the sheet does not close itself, so closing it
                // is left to the caller.
                OutlinedButton(
                    onClick = onReply,
                    enabled = enabled,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .testTag("message-reply"),
                ) {
                    Icon(Icons.Outlined.Reply, null)
                    Spacer(Modifier.width(8.dp))
                    Text(ravenText("Відповісти", "Ответить", "Reply"))
                }
                // Together with the 16dp column spacing and the 12dp vertical padding, this leaves
                // 36dp below the reply button, above the navigation-bar inset.
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/**
 * When the message has no reactions, this returns before emitting anything, so no empty row takes
 * up space. Passing a null onReaction makes every chip disabled, giving a read-only list.
 */
@Composable
internal fun MessageReactions(
    message: LocalChatMessage,
    enabled: Boolean,
    onReaction: ((String?) -> Unit)?,
) {
    if (message.reactions.isEmpty()) return
    // The row scrolls sideways instead of wrapping, so a message with many reactions keeps a
    // single line.
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .testTag("message-reactions-${message.id}"),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Chips follow the order of message.reactions. Each label is the emoji, a space and the
        // count, so a reaction with count 3 reads as the emoji followed by " 3".
        message.reactions.forEach { reaction ->
            SuggestionChip(
                onClick = { onReaction?.invoke(if (reaction.reactedByMe) null else reaction.emoji) },
                enabled = enabled && onReaction != null,
                label = { Text("${reaction.emoji} ${reaction.count}") },
                colors = SuggestionChipDefaults.suggestionChipColors(
                    containerColor = if (reaction.reactedByMe) {
                        RavenColors.accentContainer
                    } else {
                        RavenColors.surfaceVariant
                    },
                ),
                modifier = Modifier.testTag("reaction-${message.id}-${reaction.emoji}"),
            )
        }
    }
}
