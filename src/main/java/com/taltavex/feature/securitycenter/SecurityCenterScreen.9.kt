package com.taltavex.feature.securitycenter

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText

// The black mode card lays out the mode title, status and switch, the extra notices
// and the list of always-on protections.
@Composable
internal fun BlackModeCard(
    enabled: Boolean,
    changing: Boolean,
    available: Boolean,
    error: String?,
    onChange: (Boolean) -> Unit
) {
    // Order sets precedence: an error outranks an in-flight change, which outranks an unconfirmed
    // state. `enabled` is reported only when none of those hold.
    val stateText = when {
        error != null -> ravenText("Потрібна увага", "Требуется внимание", "Needs attention")
        changing -> ravenText("Застосовуємо налаштування приватності…", "Применяем настройки приватности…", "Applying privacy settings…")
        !available -> ravenText("Стан не підтверджено", "Состояние не подтверждено", "State not confirmed")
        enabled -> ravenText("Зараз увімкнено", "Сейчас включено", "Currently enabled")
        else -> ravenText("Зараз вимкнено", "Сейчас выключено", "Currently disabled")
    }
    // Same precedence as `stateText`, but the error case splits on `enabled`. When the mode is on,
    // new notifications still hide details even though something needs attention.
    val suffix = when {
        error != null && enabled -> ravenText(
            "Нові сповіщення приховують подробиці. Перевірте повідомлення нижче.",
            "Новые уведомления скрывают подробности. Проверьте сообщение ниже.",
            "New notifications hide details. Check the message below."
        )
        error != null -> ravenText(
            "Налаштування приватності сповіщень потребує перевірки.",
            "Настройки приватности уведомлений требуют проверки.",
            "Notification privacy settings need attention."
        )
        changing -> ravenText("Застосовуємо налаштування приватності…", "Применяем настройки приватности…", "Applying privacy settings…")
        !available -> ravenText("Не вдалося підтвердити налаштування приватності сповіщень.", "Не удалось подтвердить настройки приватности уведомлений.", "Notification privacy settings could not be confirmed.")
        enabled -> ravenText("Імена відправників і подробиці у сповіщеннях приховані.", "Имена отправителей и подробности в уведомлениях скрыты.", "Sender names and notification details are hidden.")
        else -> ravenText("У сповіщеннях можуть відображатися імена відправників. Текст переписки не показується.", "В уведомлениях могут отображаться имена отправителей. Текст переписки не показывается.", "Notifications may show sender names. Conversation text is not shown.")
    }

    // The card tone depends on `error` alone, not on `changing` or `available`.
    RavenCard(tone = if (error == null) RavenCardTone.Normal else RavenCardTone.Caution) {
        Column(Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Outlined.DarkMode,
                    contentDescription = null,
                    tint = when {
                        error != null -> RavenColors.warning
                        // Only the fully settled "on" state gets the protected tint. An error
                        // always wins with warning, and every other combination falls back to
                        // titanium.
                        enabled && available && !changing -> RavenColors.`protected`
                        else -> RavenColors.titanium
                    }
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("BLACK MODE", fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                    // The status turns to the warning colour when the state is unconfirmed as well
                    // as on error. The card tone and icon react to errors only.
                    Text(stateText, color = if (error != null || !available) RavenColors.warning else RavenColors.muted, style = MaterialTheme.typography.labelMedium)
                }
                val switchLabel = ravenText("Увімкнути BLACK MODE", "Включить BLACK MODE", "Enable BLACK MODE")
                // The switch is disabled while a change is in flight or the state is unconfirmed,
                // so a second request cannot start before the first settles. It still shows
                // `enabled` even when that value is unconfirmed.
                Switch(
                    checked = enabled,
                    onCheckedChange = onChange,
                    modifier = Modifier
                        .testTag("black-mode-switch")
                        .semantics { contentDescription = switchLabel },
                    enabled = available && !changing
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(
                suffix,
                color = RavenColors.muted
            )
            // The progress bar appears only while a change is in flight, matching the disabled
            // switch.
            if (changing) {
                Spacer(Modifier.height(10.dp))
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            if (error != null) {
                Spacer(Modifier.height(10.dp))
                Text(ravenText("Потрібна увага", "Требуется внимание", "Needs attention"), color = RavenColors.warning, fontWeight = FontWeight.Medium)
                Text(error, color = RavenColors.warning, style = MaterialTheme.typography.bodySmall)
                // Retry sends the current `enabled` value back through `onChange`, asking to
                // reapply the present state rather than flip it. It is disabled under the same
                // conditions as the switch.
                OutlinedButton(
                    onClick = { onChange(enabled) },
                    enabled = available && !changing,
                    content = { Text(ravenText("Повторити", "Повторить", "Retry")) }
                )
            }
            Spacer(Modifier.height(14.dp))
            HorizontalDivider(color = RavenColors.muted.copy(alpha = 0.2f))
            Spacer(Modifier.height(10.dp))
            // The protections section reads no parameter and renders identically whether the mode
            // is on, off, changing or failing.
            Text(
                ravenText("Постійні засоби захисту", "Постоянные средства защиты", "Always-on protections"),
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(6.dp))
            Text(ravenText("Захист від системних знімків і запису екрана завжди увімкнено.", "Защита от системных снимков и записи экрана всегда включена.", "System screenshot and screen recording protection is always enabled."), color = RavenColors.muted, style = MaterialTheme.typography.bodySmall)
            Text(ravenText("Для дзвінків завжди налаштовано лише ретрансляцію.", "Для звонков всегда настроена только ретрансляция.", "Calls are always configured to use relays only."), color = RavenColors.muted, style = MaterialTheme.typography.bodySmall)
            Text(ravenText("Аналітика Firebase завжди вимкнена.", "Аналитика Firebase всегда выключена.", "Firebase analytics is always disabled."), color = RavenColors.muted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            Text(
                ravenText("Режим не блокує зйомку іншою камерою та не усуває всі мережеві метадані.", "Режим не блокирует съёмку другой камерой и не устраняет все сетевые метаданные.", "This mode does not block an external camera or eliminate all network metadata."),
                color = RavenColors.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
