/*
 * Holds ready-made composable lambdas for a camera-protection info card and for the text of its
 * action buttons. The card stacks a header row, a status line, a description and a list of limits.
 * Each label lambda hands Ukrainian, Russian and English variants to ravenText. Because these are
 * top-level vals, each lambda is created once and the same instance is reused wherever it is
 * passed.
 */
package com.taltavex.core.camerashield

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText

/**
 * The Column has 18dp padding on all sides and puts 10dp between each child, so the four blocks
 * are evenly spaced.
 */
val CameraShieldContent: @Composable () -> Unit = {
    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null contentDescription leaves the icon unannounced by accessibility services,
            // because the title next to it already names the feature.
            Icon(imageVector = Icons.Outlined.Shield, contentDescription = null, tint = RavenColors.accent)
            // This title does not go through ravenText, so it shows the same words in every
            // language; weight(1f) gives it the row width that is left after the icon.
            Text(
                text = "Camera Shield",
                modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                fontWeight = FontWeight.SemiBold
            )
        }
        // UI tests can find this always-on status line by its testTag, so renaming the tag breaks
        // any lookup that uses it.
        Text(
            text = ravenText(uk = "Вбудований захист · завжди активний", ru = "Встроенная защита · всегда активна", en = "Built-in protection · always on"),
            modifier = Modifier.testTag("camera-shield-required"),
            color = RavenColors.accent
        )
        // The description uses bodySmall with the default text colour, unlike the muted limits
        // block below it.
        Text(
            text = ravenText(
                uk = "Фронтальна камера помічає телефон або два чи більше облич перед екраном і приховує чат. Обличчя не ідентифікуються. Захист обов’язковий для відкритих чатів. Для читання потрібен дозвіл камери; після приховування відкрийте чат своєю кнопкою. Кадри обробляються на пристрої, без запису й надсилання.",
                ru = "Фронтальная камера замечает телефон или два и более лица перед экраном и скрывает чат. Личности не определяются. Защита обязательна для открытых чатов. Для чтения нужен доступ к камере; после скрытия откройте чат своей кнопкой. Кадры обрабатываются на устройстве, без записи и отправки.",
                en = "The front camera looks for a phone or two or more faces in front of the screen and covers the chat. No identities are recognized. Protection is required in open chats. Reading requires camera permission; reveal the chat manually after a cover. Frames are processed on this device without recording or sending them.",
            ),
            style = MaterialTheme.typography.bodySmall
        )
        // The muted colour sets these limits apart from the description above.
        Text(
            text = ravenText(
                uk = "Можливі пропуски та хибні спрацювання. Це не гарантія блокування фото чи відео. Під час дзвінків аналіз зупиняється. Камера витрачає заряд батареї.",
                ru = "Возможны пропуски и ложные срабатывания. Это не гарантия блокировки фото или видео. Во время звонков анализ останавливается. Камера расходует заряд батареи.",
                en = "Misses and false detections are possible. This does not guarantee blocking photos or videos. Analysis pauses during calls. Camera use consumes battery.",
            ),
            color = RavenColors.muted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * The RowScope receiver matches the content slot type of Material buttons, so this label can be
 * passed to a button directly.
 */
val AllowCameraLabel: @Composable RowScope.() -> Unit = {
    Text(text = ravenText(uk = "Дозволити камеру", ru = "Разрешить камеру", en = "Allow camera"))
}

/**
 * Like the other labels, this only supplies the text; the button that uses it sets its own action.
 */
val PermissionSettingsLabel: @Composable RowScope.() -> Unit = {
    Text(text = ravenText(uk = "Налаштування дозволів", ru = "Настройки разрешений", en = "Permission settings"))
}

val RetryAnalysisLabel: @Composable RowScope.() -> Unit = {
    Text(text = ravenText(uk = "Повторити аналіз", ru = "Повторить анализ", en = "Retry analysis"))
}

val RevealChatLabel: @Composable RowScope.() -> Unit = {
    Text(text = ravenText(uk = "Відкрити переписку", ru = "Открыть переписку", en = "Reveal chat"))
}

/**
 * The Ukrainian and Russian variants are the same word.
 */
val BackLabel: @Composable RowScope.() -> Unit = {
    Text(text = ravenText(uk = "Назад", ru = "Назад", en = "Back"))
}
