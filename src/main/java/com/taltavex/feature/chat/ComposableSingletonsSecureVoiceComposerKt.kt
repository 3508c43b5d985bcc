/*
 * Keeps each composer icon and label as a composable lambda stored once in an object property, so
 * callers pass the same instance every time instead of building a new lambda on each composition.
 * Every lambda draws one Material icon or text whose wording comes from ravenText with Ukrainian,
 * Russian and English variants. Lambdas with no receiver suit icon slots, and the RowScope ones
 * suit Row-based content slots. No state is shared, so the order of use does not matter.
 */
package com.taltavex.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText

// Shared, state-free composable lambdas used by the secure voice composer.
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
object ComposableSingletonsSecureVoiceComposerKt {
    /**
     * The microphone glyph has no visible text, so contentDescription carries the spoken label,
     * and the Protected tint sets it apart from the untinted discard and cancel icons.
     */
    internal val recordVoiceIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.Mic,
                contentDescription =
                    ravenText(
                        uk = "Записати голосове",
                        ru = "Записать голосовое",
                        en = "Record voice message",
                    ),
                tint = RavenColors.protected,
            )
        }

    /**
     * No tint is given, so Icon falls back to the surrounding content color.
     */
    internal val discardRecordingIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.DeleteOutline,
                contentDescription =
                    ravenText(
                        uk = "Видалити запис",
                        ru = "Удалить запись",
                        en = "Discard recording",
                    ),
            )
        }

    internal val cancelIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = ravenText(uk = "Скасувати", ru = "Отменить", en = "Cancel"),
            )
        }

    /**
     * The RowScope receiver lets this lambda go wherever RowScope content is expected; the Text
     * inside uses no RowScope members.
     */
    internal val listenBeforeSendLambda: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(
                text =
                    ravenText(
                        uk = "Прослухати перед надсиланням",
                        ru = "Прослушать перед отправкой",
                        en = "Listen before sending",
                    ),
            )
        }

    /**
     * Uses the same Protected tint as recordVoiceIcon, so the record and send actions match.
     */
    internal val sendVoiceIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.Send,
                contentDescription =
                    ravenText(
                        uk = "Надіслати голосове",
                        ru = "Отправить голосовое",
                        en = "Send voice message",
                    ),
                tint = RavenColors.protected,
            )
        }

    /**
     * Has the same RowScope shape as listenBeforeSendLambda, so the two can fill the same kind of
     * slot.
     */
    internal val closeTextLambda: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = ravenText(uk = "Закрити", ru = "Закрыть", en = "Close"))
        }
}
