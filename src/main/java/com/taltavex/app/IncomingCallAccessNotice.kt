/*
 * Shows a banner on Android 14 and later that asks the user to allow full-screen incoming calls,
 * and hides it once the system reports that permission as granted. The permission is read through
 * fullScreenAllowed on first composition, again when the effect starts, and on every ON_RESUME, so
 * coming back from system settings updates canShow. The button opens this app's full-screen intent
 * settings screen. If starting that screen throws, failedToOpen adds a hint to find the setting by
 * hand.
 */
package com.taltavex.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText

/**
 * Інформаційний банер. На Android 14+ повноекранні вхідні
 * потрібні для показу на заблокованому екрані, але дозвіл контролює користувач.
 * Лише пояснює й відкриває системні налаштування.
 */
@Composable
fun IncomingCallAccessNotice() {
    // Older devices render nothing, because canUseFullScreenIntent and the settings action used
    // below only exist from API 34 (UPSIDE_DOWN_CAKE).
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // canShow is a Boolean? where null means the check itself failed, and keying remember on
    // context makes a new context read the permission again.
    var canShow by remember(context) { mutableStateOf(fullScreenAllowed(context)) }
    var failedToOpen by remember { mutableStateOf(false) }

    // Коли користувач повернувся з системних налаштувань, перевіряємо ще раз.
    DisposableEffect(lifecycleOwner, context) {
        // The observer is only a listener until addObserver runs, and onDispose removes it so a
        // replaced owner or context leaves no stale callback.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) canShow = fullScreenAllowed(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The value is refreshed whenever the effect starts or restarts, for example after
        // lifecycleOwner or context changes.
        canShow = fullScreenAllowed(context)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Only a confirmed true hides the banner, so both false and null (unknown) still show it
    // together with the path to settings.
    if (canShow == true) return

    Surface(modifier = Modifier.fillMaxWidth(), color = RavenColors.elevated) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(
                ravenText("Дзвінки на заблокованому екрані", "Звонки на заблокированном экране", "Calls on the lock screen"),
            )
            Text(
                ravenText(
                    "Дозвольте RAVEN показувати вхідний дзвінок поверх блокування, щоб одразу відповісти.",
                    "Разрешите RAVEN показывать входящий звонок поверх блокировки, чтобы сразу ответить.",
                    "Allow RAVEN to show incoming calls over the lock screen so you can answer directly.",
                ),
                color = RavenColors.muted,
            )
            // Each tap clears the earlier failure before trying, so the warning reflects only the
            // latest attempt.
            Button(onClick = {
                failedToOpen = false
                try {
                    // The package: URI points the settings screen at this app's own entry.
                    context.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:${context.packageName}"),
                        ),
                    )
                } catch (e: Exception) {
                    // Catching here keeps a failed launch, such as no activity handling the
                    // action, from crashing the tap.
                    failedToOpen = true
                }
            }) {
                Text(
                    ravenText("Відкрити налаштування", "Открыть настройки", "Open settings"),
                )
            }
            if (failedToOpen) {
                Text(
                    ravenText(
                        "Відкрийте спеціальні дозволи RAVEN у налаштуваннях Android.",
                        "Откройте специальные разрешения RAVEN в настройках Android.",
                        "Open RAVEN's special access in Android settings.",
                    ),
                    color = RavenColors.warning,
                )
            }
        }
    }
}

/** `null`, якщо перевірити дозвіл не вдалося. */
private fun fullScreenAllowed(context: Context): Boolean? = try {
    // Any Throwable, not only exceptions, becomes null, so the composition and the resume callback
    // never throw from this check.
    context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
} catch (e: Throwable) {
    null
}
