/*
 * Renders a settings card that reports, and links to, three system notification settings: overall
 * notification access, full-screen call access on API 34 and later, and the incoming-call channel.
 * Each reading is a nullable value placed in Compose state. It is read when the card is first
 * composed, again when the effect starts, and on every ON_RESUME, so changes made in the system
 * screens appear when the user returns. Each settings button clears its own failure flag, launches
 * an Intent, and sets the flag if startActivity throws, which shows a fallback hint. A null
 * reading means the check failed, and it is shown as a warning rather than as granted or denied.
 */
package com.taltavex.feature.securitycenter

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText

/**
 * incomingCallChannelId is nullable and defaults to null. It is passed to readIncomingCallChannel,
 * and sent unchanged as EXTRA_CHANNEL_ID when the channel button is pressed.
 */
@Composable
fun NotificationSettingsCard(incomingCallChannelId: String? = null) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Keyed on context so a new Context re-reads the permission. The initial value comes straight
    // from currentAccess, so the first frame already shows a real status.
    var enabled by remember(context) { mutableStateOf(currentAccess(context)) }
    var fullScreenEnabled by remember(context) { mutableStateOf(currentFullScreenAccess(context)) }
    // These two flags have no keys, so they survive a context change. Each one is reset only when
    // its own button is pressed again.
    var settingsFailed by remember { mutableStateOf(false) }
    var fullScreenSettingsFailed by remember { mutableStateOf(false) }
    var incomingChannel by remember(context, incomingCallChannelId) {
        mutableStateOf(readIncomingCallChannel(context, incomingCallChannelId))
    }
    // Keyed like incomingChannel, so switching to another channel id clears any failure hint left
    // from the previous channel.
    var channelSettingsFailed by remember(context, incomingCallChannelId) { mutableStateOf(false) }
    // Re-read the system settings whenever the screen resumes, e.g. after returning from Android settings.
    DisposableEffect(owner, context, incomingCallChannelId) {
        // The observer writes to the delegated state vars captured above, so each ON_RESUME that
        // changes a value triggers recomposition.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                enabled = currentAccess(context)
                fullScreenEnabled = currentFullScreenAccess(context)
                incomingChannel = readIncomingCallChannel(context, incomingCallChannelId)
            }
        }
        // A newly added observer receives the events that bring it up to the owner's current
        // state. If the owner is already resumed, the observer may therefore run the same three
        // reads at once.
        owner.lifecycle.addObserver(observer)
        // These reads repeat the remember initialisers so that a restart caused by a new owner
        // refreshes the values even when no ON_RESUME arrives.
        enabled = currentAccess(context)
        fullScreenEnabled = currentFullScreenAccess(context)
        incomingChannel = readIncomingCallChannel(context, incomingCallChannelId)
        // Removing the observer stops an old owner from writing into this state after a key
        // changes or the card leaves composition.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = RavenColors.surface,
        border = BorderStroke(1.dp, RavenColors.border.copy(alpha = 0.7f)),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                ravenText("Сповіщення", "Уведомления", "Notifications"),
                fontWeight = FontWeight.SemiBold,
            )
            // The when over Boolean? is exhaustive through true, false and null. The null branch
            // covers a missing NotificationManager or an exception in currentAccess.
            val status = when (enabled) {
                true -> ravenText(
                    "Android дозволяє сповіщення RAVEN.",
                    "Android разрешает уведомления RAVEN.",
                    "Android allows RAVEN notifications.",
                )
                false -> ravenText(
                    "Сповіщення RAVEN вимкнено. Увімкніть їх у налаштуваннях Android.",
                    "Уведомления RAVEN отключены. Включите их в настройках Android.",
                    "RAVEN notifications are off. Enable them in Android settings.",
                )
                null -> ravenText(
                    "Не вдалося перевірити дозвіл на сповіщення.",
                    "Не удалось проверить разрешение уведомлений.",
                    "Notification access could not be checked.",
                )
            }
            // Only a confirmed true gets the muted colour; both false and null use the warning
            // colour.
            Text(
                status,
                color = if (enabled == true) RavenColors.muted else RavenColors.warning,
            )
            // The flag is cleared first so that a hint from an earlier failed attempt disappears
            // when a retry succeeds. Any exception thrown by startActivity sets it again.
            OutlinedButton(onClick = {
                settingsFailed = false
                try {
                    context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName))
                } catch (_: Exception) { settingsFailed = true }
            }) { Text(ravenText("Налаштування сповіщень", "Настройки уведомлений", "Notification settings")) }
            if (settingsFailed) {
                Text(
                    ravenText(
                        "Відкрийте налаштування сповіщень RAVEN через Android.",
                        "Откройте настройки уведомлений RAVEN через Android.",
                        "Open RAVEN's notification settings through Android.",
                    ),
                    color = RavenColors.warning,
                )
            }
            // Below UPSIDE_DOWN_CAKE the whole section is hidden, because the full-screen settings
            // action and canUseFullScreenIntent are not available there. On those versions
            // fullScreenEnabled is always null anyway.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                HorizontalDivider(
                    color = RavenColors.muted.copy(alpha = 0.2f),
                )
                Text(
                    ravenText(
                        "Екран вхідного дзвінка",
                        "Экран входящего звонка",
                        "Incoming call screen",
                    ),
                    fontWeight = FontWeight.Medium,
                )
                val fullScreenStatus = when (fullScreenEnabled) {
                    true -> ravenText(
                        "Дозвіл на повноекранний дзвінок увімкнено.",
                        "Разрешение на полноэкранный звонок включено.",
                        "Full-screen call access is enabled.",
                    )
                    false -> ravenText(
                        "Повноекранний дзвінок вимкнено. Для вхідних використовується звичайне сповіщення.",
                        "Полноэкранный звонок отключён. Для входящих используется обычное уведомление.",
                        "Full-screen calls are off. Incoming calls use a regular notification.",
                    )
                    null -> ravenText(
                        "Не вдалося перевірити дозвіл для екрана вхідного дзвінка.",
                        "Не удалось проверить разрешение для экрана входящего звонка.",
                        "Incoming call screen access could not be checked.",
                    )
                }
                Text(
                    fullScreenStatus,
                    color = if (fullScreenEnabled == true) RavenColors.muted
                    else RavenColors.warning,
                )
                Text(
                    ravenText(
                        "Коли телефон розблоковано, Android може показати банер замість повного екрана.",
                        "Когда телефон разблокирован, Android может показать баннер вместо полного экрана.",
                        "When your phone is unlocked, Android may show a banner instead of a full-screen call.",
                    ),
                    color = RavenColors.muted,
                )
                OutlinedButton(onClick = {
                    fullScreenSettingsFailed = false
                    try {
                        // The package: URI points the settings screen at this app's own
                        // full-screen intent entry rather than at a general list.
                        context.startActivity(Intent(
                            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:${context.packageName}"),
                        ))
                    } catch (_: Exception) { fullScreenSettingsFailed = true }
                }) { Text(ravenText("Повноекранні дзвінки", "Полноэкранные звонки", "Full-screen calls")) }
                // This flag is independent of settingsFailed, so a failure on one button never
                // shows or hides the other button's hint.
                if (fullScreenSettingsFailed) {
                    Text(
                        ravenText(
                            "Відкрийте налаштування RAVEN в Android, щоб змінити дозвіл для екрана дзвінка.",
                            "Откройте настройки RAVEN в Android, чтобы изменить разрешение для экрана звонка.",
                            "Open RAVEN's settings in Android to change call screen access.",
                        ),
                        color = RavenColors.warning,
                    )
                }
            }
            HorizontalDivider(
                color = RavenColors.muted.copy(alpha = 0.2f),
            )
            Text(
                ravenText(
                    "Сповіщення про дзвінки",
                    "Уведомления о звонках",
                    "Call notifications",
                ),
                fontWeight = FontWeight.Medium,
            )
            // Readiness is recomputed on every recomposition from the latest incomingChannel
            // snapshot. The notices form a collection, and each one is tested on its own, so
            // several warnings can stack; for example, BLOCKED and SILENT together show two lines.
            val readiness = incomingCallChannelReadiness(incomingChannel)
            val notices = readiness.notices
            // Only an empty notice collection shows the all-good message, so any single notice
            // suppresses it.
            if (notices.isEmpty()) {
                Text(
                    ravenText(
                        "Сповіщення про дзвінки мають високий пріоритет і налаштований звук.",
                        "Уведомления о звонках имеют высокий приоритет и настроенный звук.",
                        "Call notifications have high priority and a configured sound.",
                    ),
                    color = RavenColors.muted,
                )
            }
            if (IncomingCallChannelNotice.MISSING in notices) {
                Text(
                    ravenText(
                        "Окремі налаштування сповіщень про дзвінки ще недоступні.",
                        "Отдельные настройки уведомлений о звонках пока недоступны.",
                        "Separate call notification settings are not available yet.",
                    ),
                    color = RavenColors.warning,
                )
            }
            if (IncomingCallChannelNotice.BLOCKED in notices) {
                Text(
                    ravenText(
                        "Сповіщення про дзвінки вимкнено в Android.",
                        "Уведомления о звонках отключены в Android.",
                        "Call notifications are turned off in Android.",
                    ),
                    color = RavenColors.warning,
                )
            }
            if (IncomingCallChannelNotice.REDUCED in notices) {
                Text(
                    ravenText(
                        "Пріоритет сповіщень про дзвінки знижено. Вони можуть бути менш помітними.",
                        "Приоритет уведомлений о звонках снижен. Они могут быть менее заметными.",
                        "Call notification priority is reduced. Calls may be less noticeable.",
                    ),
                    color = RavenColors.warning,
                )
            }
            if (IncomingCallChannelNotice.SILENT in notices) {
                Text(
                    ravenText(
                        "Звук сповіщень про дзвінки вимкнено.",
                        "Звук уведомлений о звонках выключен.",
                        "Call notification sound is turned off.",
                    ),
                    color = RavenColors.warning,
                )
            }
            if (IncomingCallChannelNotice.UNKNOWN in notices) {
                Text(
                    ravenText(
                        "Не вдалося перевірити всі налаштування сповіщень про дзвінки.",
                        "Не удалось проверить все настройки уведомлений о звонках.",
                        "Some call notification settings could not be checked.",
                    ),
                    color = RavenColors.warning,
                )
            }
            // Always shown, whatever the channel state, because system-wide modes can still
            // override a correctly configured channel.
            Text(
                ravenText(
                    "Показ і звук також залежать від режиму «Не турбувати» та налаштувань телефона.",
                    "Показ и звук также зависят от режима «Не беспокоить» и настроек телефона.",
                    "Display and sound also depend on Do Not Disturb and your phone's settings.",
                ),
                color = RavenColors.muted,
            )
            // The channel button appears only when readiness reports that the channel exists. A
            // missing channel therefore offers no direct way to open channel settings.
            if (readiness.channelExists) {
                OutlinedButton(onClick = {
                    channelSettingsFailed = false
                    try {
                        context.startActivity(Intent(
                            Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS,
                        )
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            .putExtra(Settings.EXTRA_CHANNEL_ID, incomingCallChannelId))
                    } catch (_: Exception) { channelSettingsFailed = true }
                }) { Text(ravenText("Канал дзвінків", "Канал звонков", "Call channel")) }
            }
            // Checked outside the channelExists branch, so a failure hint stays visible even if
            // the channel later disappears. It remains until the button is pressed again or the
            // context or channel id changes.
            if (channelSettingsFailed) {
                Text(
                    ravenText(
                        "Відкрийте налаштування сповіщень RAVEN через Android.",
                        "Откройте настройки уведомлений RAVEN через Android.",
                        "Open RAVEN's notification settings through Android.",
                    ),
                    color = RavenColors.warning,
                )
            }
        }
    }
}

/**
 * The safe call returns null when getSystemService yields no manager, and any exception also
 * becomes null. Callers read null as "could not be checked", which differs from false.
 */
private fun currentAccess(context: Context): Boolean? = try {
    context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled()
} catch (_: Exception) { null }

/**
 * Returns null below API 34 before calling canUseFullScreenIntent, which those platform versions
 * lack. On API 34 and later it follows the same null-on-failure rule as currentAccess.
 */
private fun currentFullScreenAccess(context: Context): Boolean? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return null
    return try {
        context.getSystemService(NotificationManager::class.java)
            ?.canUseFullScreenIntent()
    } catch (_: Exception) { null }
}
