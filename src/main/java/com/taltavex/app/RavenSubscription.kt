/*
 * Renders a subscription card in Compose from the state of a RavenSubscriptionController built on
 * the runtime's subscription API. The controller is created once per API instance. It is refreshed
 * when the card enters composition and on each ON_RESUME, and closed when the card leaves
 * composition or the controller is replaced. Each recomposition reads status, price, message, busy
 * and configured from the collected state to choose which texts and buttons appear, with each
 * label picked by ravenText from three strings. Purchase needs an Activity, which the private
 * helper at the end finds by unwrapping the composition context.
 */
package com.taltavex.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText
import java.time.Instant
import java.time.ZoneId

@Composable
fun RavenSubscriptionCard(runtime: RavenRuntime?) {
    val context = LocalContext.current
    // Keyed on the runtime instance, so the API is looked up again only when a different runtime
    // arrives; a null runtime gives a null API, which is still handed to the controller.
    val api = remember(runtime) { runtime?.subscriptionApi() }
    // Keyed on the API, so a new API builds a new controller. It gets the application context
    // rather than the composition context, so it does not hold on to the Activity.
    val controller = remember(api) {
        RavenSubscriptionController(context.applicationContext, api)
    }
    val ui by controller.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on controller and lifecycle owner, so swapping either disposes the old effect first:
    // its observer is removed and the old controller is closed before the new one is observed and
    // refreshed.
    DisposableEffect(controller, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) controller.refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer only reacts to later resumes, so this call gives the controller its first
        // refresh as soon as the card appears.
        controller.refresh()
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // The card owns the controller it remembered, so closing it here stops it when the
            // card leaves composition or the controller is replaced.
            controller.close()
        }
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = RavenColors.surface,
        border = BorderStroke(1.dp, RavenColors.border),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("RAVEN PREMIUM", fontWeight = FontWeight.Bold)
            // A null status is treated like an inactive one throughout, because each check
            // compares active with true.
            val status = ui.status
            val title = if (status?.active == true) {
                ravenText("Підписка активна", "Подписка активна", "Subscription active")
            } else {
                ravenText("Щомісячна підписка", "Ежемесячная подписка", "Monthly subscription")
            }
            Text(
                title,
                color = if (status?.active == true) RavenColors.protected else RavenColors.text,
            )
            // Only reached when status is non-null, so autoRenew is read directly; an active
            // status that will not renew gets this extra notice.
            if (status?.active == true && !status.autoRenew) {
                Text(
                    text = ravenText(
                        "Автопродовження вимкнено. Доступ діє до кінця оплаченого періоду.",
                        "Автопродление выключено. Доступ действует до конца оплаченного периода.",
                        "Auto-renewal is off. Access continues until the paid period ends.",
                    ),
                    color = RavenColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            ui.price?.let {
                Text(
                    ravenText("$it / місяць", "$it / месяц", "$it / month"),
                    style = MaterialTheme.typography.titleLarge,
                )
            }

            // An expiry date is shown only for an active status that carries one; an inactive
            // status hides it even if it has a timestamp.
            val expiresAt = ui.status?.takeIf { it.active }?.expiresAtEpochMillis
            if (expiresAt != null) {
                // Converts epoch millis to a local date in the device zone and formats it with
                // LocalDate.toString, so 0 shows as 1970-01-01 in a zone at or east of UTC. The
                // result is cached until the timestamp changes.
                val expiryDate = remember(expiresAt) {
                    Instant.ofEpochMilli(expiresAt).atZone(ZoneId.systemDefault()).toLocalDate().toString()
                }
                Text(
                    ravenText(
                        "Оплачений період до $expiryDate",
                        "Оплаченный период до $expiryDate",
                        "Paid period ends $expiryDate",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // This when has no else branch, so the compiler requires every SubscriptionMessage
            // value to be covered; a new value must get text here before the code builds.
            val message = when (ui.message) {
                SubscriptionMessage.LOADING -> ravenText(
                    "Оновлюємо підписку…", "Обновляем подписку…", "Loading subscription…",
                )
                SubscriptionMessage.UNAVAILABLE -> ravenText(
                    "Покупки ще недоступні для цієї версії RAVEN.",
                    "Покупки ещё недоступны для этой версии RAVEN.",
                    "Purchases are not available for this version of RAVEN yet.",
                )
                SubscriptionMessage.STORE -> ravenText(
                    "Google Play тимчасово недоступний. Спробуйте ще раз.",
                    "Google Play временно недоступен. Повторите попытку.",
                    "Google Play is unavailable. Please retry.",
                )
                SubscriptionMessage.VERIFYING -> ravenText(
                    "Перевіряємо покупку…", "Проверяем покупку…", "Verifying purchase…",
                )
                SubscriptionMessage.PENDING -> ravenText(
                    "Платіж очікує підтвердження. Доступ з’явиться після перевірки.",
                    "Платёж ожидает подтверждения. Доступ появится после проверки.",
                    "Payment is pending. Access follows successful verification.",
                )
                SubscriptionMessage.RETRY, SubscriptionMessage.REJECTED -> ravenText(
                    "Не вдалося підтвердити підписку. Спробуйте відновити покупку.",
                    "Не удалось подтвердить подписку. Попробуйте восстановить покупку.",
                    "The subscription could not be verified. Try restoring your purchase.",
                )
                SubscriptionMessage.CANCELED -> ravenText(
                    "Покупку скасовано.", "Покупка отменена.", "Purchase canceled.",
                )
                SubscriptionMessage.NO_PURCHASE -> ravenText(
                    "Активну підписку не знайдено.", "Активная подписка не найдена.",
                    "No active subscription found.",
                )
                SubscriptionMessage.OTHER_ACCOUNT -> ravenText(
                    "Покупка прив’язана до іншого акаунта RAVEN. Увійдіть в акаунт, для якого її оформлено.",
                    "Покупка привязана к другому аккаунту RAVEN. Войдите в аккаунт, для которого её оформили.",
                    "This purchase belongs to another RAVEN account. Sign in to the account used to subscribe.",
                )
                // Both map to an empty string, which the check below uses to show no message line.
                SubscriptionMessage.RESTORED, SubscriptionMessage.NONE -> ""
            }
            if (message.isNotEmpty()) {
                Text(message, color = RavenColors.muted, style = MaterialTheme.typography.bodySmall)
            }
            if (ui.busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // All five conditions must hold. For example, an inactive status with a price and
            // message CANCELED shows the button. LOADING or an active status hides it, as does a
            // missing price or status.
            if (
                ui.configured &&
                ui.price != null &&
                ui.status != null &&
                ui.status?.active != true &&
                ui.message in setOf(
                    SubscriptionMessage.NONE,
                    SubscriptionMessage.NO_PURCHASE,
                    SubscriptionMessage.CANCELED,
                )
            ) {
                // If no Activity can be found in the context chain, the click does nothing.
                Button(
                    onClick = { activity(context)?.let(controller::purchase) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !ui.busy,
                ) { Text(ravenText("Підключити підписку", "Подключить подписку", "Subscribe")) }
            }
            // Refresh is always offered; Manage appears only when the state says the store is
            // configured. Both are disabled while the controller is busy.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = controller::refresh,
                    modifier = Modifier.weight(1f),
                    enabled = !ui.busy,
                ) { Text(ravenText("Оновити", "Обновить", "Refresh")) }
                if (ui.configured) {
                    OutlinedButton(
                        onClick = controller::manage,
                        modifier = Modifier.weight(1f),
                        enabled = !ui.busy,
                    ) { Text(ravenText("Керувати", "Управлять", "Manage")) }
                }
            }
            // The renewal and cancellation terms appear only together with the configured store
            // controls above.
            if (ui.configured) {
                Text(
                    text = ravenText(
                        "Автоматичне продовження щомісяця. Остаточну ціну й умови показує Google Play до підтвердження покупки. Скасувати можна в Google Play.",
                        "Автоматическое продление каждый месяц. Google Play покажет окончательную цену и условия до подтверждения покупки. Отменить можно в Google Play.",
                        "Renews automatically every month. Google Play shows the final price and terms before confirmation. Cancel in Google Play.",
                    ),
                    color = RavenColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

// Unwraps ContextWrappers until an Activity is found; stops on a wrapper that wraps itself.
private fun activity(context: Context): Activity? {
    var current = context
    while (current !is Activity) {
        // A context that is neither an Activity nor a wrapper, or a wrapper whose base is itself,
        // ends the search with null instead of looping.
        if (current !is ContextWrapper || current.baseContext === current) return null
        current = current.baseContext
    }
    // The loop exits only when current is an Activity, so it is smart-cast to the return type
    // here.
    return current
}
