/*
 * Draws a full-screen app lock screen from an AppLockSnapshot and supplies its localized strings.
 * RavenAppLockScreen keeps no state of its own. It reads the snapshot's failure through
 * appLockFailureMessage to show an optional warning, and uses the foreground and authenticating
 * flags to enable the unlock button and show a spinner. Every visible string goes through
 * appLockText, which picks the Ukrainian, Russian or English variant. The caller owns the
 * snapshot, supplies a new one to update the screen, and handles presses through onUnlock.
 */
package com.taltavex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.security.AppLockFailure
import com.taltavex.core.security.AppLockSnapshot

/**
 * Presses of the button go straight to onUnlock; this function starts no authentication itself, so
 * whatever onUnlock triggers must show up in the next snapshot.
 */
@Composable
fun RavenAppLockScreen(
    state: AppLockSnapshot,
    language: RavenLanguage,
    onUnlock: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = RavenColors.background,
    ) {
        // safeDrawingPadding is applied before fillMaxSize and the 28dp padding, so the centred
        // content stays clear of system bars and display cutouts.
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .fillMaxSize()
                .padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Outlined.Lock,
                contentDescription = null,
                modifier = Modifier.size(52.dp),
                tint = RavenColors.titanium,
            )
            Spacer(Modifier.height(20.dp))
            Text(
                text = "RAVEN",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = appLockText(
                    language,
                    "Додаток заблоковано",
                    "Приложение заблокировано",
                    "App locked",
                ),
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = appLockText(
                    language,
                    "Підтвердьте особу на системному екрані Android.",
                    "Подтвердите личность на системном экране Android.",
                    "Authenticate using Android's system prompt.",
                ),
                color = RavenColors.muted,
            )
            // The spacer sits inside let, so no extra 16dp gap appears when there is no failure to
            // show.
            appLockFailureMessage(state.failure, language)?.let { message ->
                Spacer(Modifier.height(16.dp))
                Text(text = message, color = RavenColors.warning)
            }
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = onUnlock,
                enabled = state.foreground && !state.authenticating,
            ) {
                Text(appLockText(language, "Розблокувати", "Разблокировать", "Unlock"))
            }
            // The spinner is keyed to the same authenticating flag that disables the button, so
            // the two always change together.
            if (state.authenticating) {
                Spacer(Modifier.height(16.dp))
                CircularProgressIndicator(Modifier.size(24.dp))
            }
        }
    }
}

/**
 * Returns null for a null failure, which makes the screen show no warning line. The when has no
 * else branch, so it must name every AppLockFailure value, and adding a value requires a new
 * message here.
 */
fun appLockFailureMessage(
    failure: AppLockFailure?,
    language: RavenLanguage,
): String? = when (failure) {
    null -> null
    AppLockFailure.DEVICE_LOCK_REQUIRED -> appLockText(
        language,
        "Налаштуйте PIN, пароль або графічний ключ у налаштуваннях Android.",
        "Настройте PIN, пароль или графический ключ в настройках Android.",
        "Set an Android screen-lock PIN, password or pattern first.",
    )
    AppLockFailure.AUTHENTICATION_CANCELLED -> appLockText(
        language,
        "Розблокування скасовано. Можна повторити.",
        "Разблокировка отменена. Можно повторить.",
        "Authentication cancelled. You can try again.",
    )
    AppLockFailure.AUTHENTICATION_UNAVAILABLE -> appLockText(
        language,
        "Системне розблокування зараз недоступне. Спробуйте ще раз.",
        "Системная разблокировка сейчас недоступна. Повторите попытку.",
        "System authentication is unavailable. Please try again.",
    )
    // This message reports a lock setting that failed to save, not a failed unlock, yet it appears
    // in the same warning slot on the lock screen.
    AppLockFailure.SETTINGS_NOT_SAVED -> appLockText(
        language,
        "Не вдалося зберегти налаштування блокування. Зміна не підтверджена.",
        "Не удалось сохранить настройку блокировки. Изменение не подтверждено.",
        "The lock setting could not be saved. The change was not confirmed.",
    )
}

// Picks the text matching the language tag; English is the fallback.
fun appLockText(
    language: RavenLanguage,
    uk: String,
    ru: String,
    en: String,
): String = when (language.tag) {
    "uk" -> uk
    "ru" -> ru
    else -> en
}
