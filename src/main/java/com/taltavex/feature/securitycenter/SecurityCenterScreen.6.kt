package com.taltavex.feature.securitycenter

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText

/**
 * Only OPEN counts as protected. OPENING, UNKNOWN and UNAVAILABLE all get the warning tint, and
 * their texts say the history is not confirmed open.
 */
@Composable
private fun Hero(storageStatus: EncryptedStorageStatus) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(32.dp),
        color = RavenColors.surface,
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
        ) {
            // The icon has no content description, so accessibility services skip it. The state is
            // spoken through the headline and body text instead.
            Icon(
                imageVector = Icons.Outlined.Security,
                contentDescription = null,
                modifier = Modifier.size(42.dp),
                // Shield is green only once the encrypted storage is actually open
                tint = if (storageStatus == EncryptedStorageStatus.OPEN) RavenColors.protected else RavenColors.warning,
            )
            Spacer(Modifier.height(18.dp))
            // The when has no else branch, so it must list every EncryptedStorageStatus value. A
            // new status will not compile until it gets a headline here and a body text below.
            Text(
                text = when (storageStatus) {
                    // Every ravenText call passes Ukrainian, then Russian, then English. Keep that
                    // order in new entries so each language gets the right string.
                    EncryptedStorageStatus.OPEN -> ravenText(
                        "ЗАШИФРОВАНЕ СХОВИЩЕ ВІДКРИТО",
                        "ЗАШИФРОВАННОЕ ХРАНИЛИЩЕ ОТКРЫТО",
                        "ENCRYPTED STORAGE OPEN",
                    )
                    EncryptedStorageStatus.OPENING -> ravenText(
                        "ВІДКРИВАЄМО ЗАШИФРОВАНЕ СХОВИЩЕ",
                        "ОТКРЫВАЕМ ЗАШИФРОВАННОЕ ХРАНИЛИЩЕ",
                        "OPENING ENCRYPTED STORAGE",
                    )
                    EncryptedStorageStatus.UNKNOWN -> ravenText(
                        "СТАН СХОВИЩА НЕ ПЕРЕВІРЕНО",
                        "СОСТОЯНИЕ ХРАНИЛИЩА НЕ ПРОВЕРЕНО",
                        "STORAGE NOT CHECKED",
                    )
                    EncryptedStorageStatus.UNAVAILABLE -> ravenText(
                        "СХОВИЩЕ НЕДОСТУПНЕ",
                        "ХРАНИЛИЩЕ НЕДОСТУПНО",
                        "STORAGE UNAVAILABLE",
                    )
                },
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = when (storageStatus) {
                    EncryptedStorageStatus.OPEN -> ravenText(
                        "Історія чатів відкривається лише з ключем, захищеним на цьому пристрої.",
                        "История чатов открывается только с ключом, защищённым на этом устройстве.",
                        "Chat history opens only with the key protected on this device.",
                    )
                    EncryptedStorageStatus.OPENING -> ravenText(
                        "RAVEN перевіряє локальне сховище та його ключ.",
                        "RAVEN проверяет локальное хранилище и его ключ.",
                        "RAVEN is checking local storage and its key.",
                    )
                    EncryptedStorageStatus.UNKNOWN -> ravenText(
                        "Стан локального сховища ще не підтверджено.",
                        "Состояние локального хранилища ещё не подтверждено.",
                        "Local storage readiness has not been confirmed.",
                    )
                    EncryptedStorageStatus.UNAVAILABLE -> ravenText(
                        "Доступ до локальної історії зараз закритий.",
                        "Доступ к локальной истории сейчас закрыт.",
                        "Local chat history is currently unavailable.",
                    )
                },
                color = RavenColors.muted,
            )
        }
    }
}

/**
 * Shows one check as a row with an icon, then a title, a status line and a muted description
 * stacked to its right. The caller supplies the status wording and the safe flag separately, so
 * the two should agree.
 */
@Composable
private fun SecurityCard(
    icon: ImageVector,
    title: String,
    status: String,
    description: String,
    safe: Boolean,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = RavenColors.surface,
        border = BorderStroke(1.dp, RavenColors.border.copy(alpha = .7f)),
    ) {
        Row(
            modifier = Modifier.padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This tint and the status text colour below both come from safe, so the icon and its
            // label always show the same state.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = if (safe) RavenColors.protected else RavenColors.warning,
            )
            Spacer(Modifier.width(14.dp))
            Column {
                Text(text = title, fontWeight = FontWeight.SemiBold)
                Text(text = status, color = if (safe) RavenColors.protected else RavenColors.warning)
                Text(text = description, color = RavenColors.muted)
            }
        }
    }
}
