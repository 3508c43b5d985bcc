package com.taltavex.feature.securitycenter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText

// Content of the app-lock card: the fingerprint icon, the lock title and state,
// the switch, and the hint and progress or error text below it.
// ── Центр безпеки ──────────────────────────────────────────────────────────────

@Composable
fun AppLockCardContent(
    available: Boolean,
    changing: Boolean,
    error: String?,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title beside the icon names the setting, so the icon has no content description.
            Icon(
                Icons.Outlined.Fingerprint,
                contentDescription = null,
                tint = if (enabled) RavenColors.Protected else RavenColors.Titanium,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the title column all the leftover width, which keeps the switch at
            // the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    ravenText("Блокування додатка", "Блокировка приложения", "App lock"),
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = if (enabled) {
                        ravenText("Увімкнено", "Включено", "Enabled")
                    } else {
                        ravenText("Вимкнено", "Выключено", "Disabled")
                    },
                    color = if (enabled) RavenColors.Protected else RavenColors.Muted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The switch shows the caller's `enabled` value and only reports the requested state
            // through onChange, so it stays put until the caller updates `enabled`. It is locked
            // while no device screen lock exists and while a change is in progress, so a second
            // toggle cannot start.
            Switch(
                checked = enabled,
                onCheckedChange = onChange,
                enabled = available && !changing,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The hint follows `available`, not `enabled`. Without a device lock it asks the user to
        // set one up first.
        Text(
            text = if (available) {
                ravenText(
                    "Після виходу з RAVEN чати закриваються до системного підтвердження особи. Для вимкнення теж потрібне підтвердження.",
                    "После выхода из RAVEN чаты закрываются до системного подтверждения личности. Для отключения тоже нужно подтверждение.",
                    "After leaving RAVEN, chats stay hidden until system authentication. Turning this off also requires authentication.",
                )
            } else {
                ravenText(
                    "Спочатку налаштуйте PIN, пароль або графічний ключ Android.",
                    "Сначала настройте PIN, пароль или графический ключ Android.",
                    "Set an Android screen-lock PIN, password or pattern first.",
                )
            },
            color = RavenColors.Muted,
            style = MaterialTheme.typography.bodySmall,
        )
        if (changing) {
            Spacer(Modifier.height(10.dp))
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // The error line can appear together with the progress bar. Each gets its own 10.dp gap
        // only when it is shown.
        if (error != null) {
            Spacer(Modifier.height(10.dp))
            Text(error, color = RavenColors.Warning, style = MaterialTheme.typography.bodySmall)
        }
    }
}
