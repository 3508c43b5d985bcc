/*
 * Loads a device enrollment snapshot from the given actions and shows its status, an explanation,
 * any error code as text, and the actions that apply to that state. Four state holders are shared
 * by the load effect, the start button and the reset dialog: snapshot, busy flag, error code and
 * dialog flag. Each is keyed on actions, so a new actions instance starts from empty state and
 * loads again. The effect reads the snapshot once for each actions instance. The start button
 * hands the same holders to enrollDevice, and the dialog calls resetExpiredPending and then reads
 * the snapshot again.
 */
package com.taltavex.feature.securitycenter

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.network.DeviceEnrollmentActions
import com.taltavex.core.network.DeviceEnrollmentSnapshot

import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * With null actions the effect stores null and the status asks the user to sign in. No button or
 * dialog appears, because both the button block and the dialog check that actions is not null.
 */
@Composable
fun DeviceEnrollmentCard(
    actions: DeviceEnrollmentActions?,
) {
    val scope = rememberCoroutineScope()
    // Keying on actions drops the old snapshot, busy flag, error and dialog flag when the instance
    // changes. State loaded through one actions instance therefore never labels another.
    val snapshot = remember(actions) { mutableStateOf<DeviceEnrollmentSnapshot?>(null) }
    val busy = remember(actions) { mutableStateOf(false) }
    val error = remember(actions) { mutableStateOf<String?>(null) }
    val confirmReset = remember(actions) { mutableStateOf(false) }
    // This runs again whenever actions changes, and Compose cancels the previous run first.
    LaunchedEffect(actions) {
        // While the first load runs the snapshot is still null, so the status falls through to the
        // busy text and the start button stays disabled.
        busy.value = true
        try {
            snapshot.value = actions?.snapshot()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so a stopped effect ends quietly. Without this, leaving
            // composition or swapping actions would record a false Unavailable state.
            throw cancelled
        } catch (_: Exception) {
            // Any other failure becomes Unavailable. That switches the status and explanation to
            // their unavailable texts and turns the button into a refresh action.
            snapshot.value = DeviceEnrollmentSnapshot.Unavailable("ENROLLMENT_STATE_UNAVAILABLE")
        } finally {
            // The finally block clears busy after success, failure and cancellation alike.
            busy.value = false
        }
    }
    // A safe cast yields null for every other variant, so the branches below test each state with
    // a plain null check.
    val enrollment = snapshot.value as? DeviceEnrollmentSnapshot.VerifiedAtEnrollment
    val pending = snapshot.value as? DeviceEnrollmentSnapshot.Pending
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("device-enrollment-card"),
        shape = RoundedCornerShape(24.dp),
        color = RavenColors.surface,
        border = BorderStroke(1.dp, RavenColors.border.copy(alpha = 0.7f)),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(
                imageVector = Icons.Outlined.VerifiedUser,
                contentDescription = null,
                tint = if (enrollment != null) RavenColors.protected else RavenColors.titanium,
            )
            Text(
                text = ravenText(
                    "Перевірка пристрою сервером",
                    "Проверка устройства сервером",
                    "Server device verification",
                ),
                fontWeight = FontWeight.SemiBold,
            )
            // Branch order decides the label. A Pending snapshot loaded while busy is true reads
            // "Verification incomplete", not the reading text, because pending is tested before
            // busy. The busy text shows only when no snapshot variant above matches, as during the
            // first load.
            val statusText = when {
                actions == null -> ravenText(
                    "Спочатку увійдіть до акаунта.",
                    "Сначала войдите в аккаунт.",
                    "Sign in to your account first.",
                )
                enrollment != null -> ravenText(
                    "Підтверджено під час реєстрації",
                    "Подтверждено при регистрации",
                    "Verified at enrollment",
                )
                snapshot.value is DeviceEnrollmentSnapshot.Unavailable -> ravenText(
                    "Стан перевірки недоступний",
                    "Состояние проверки недоступно",
                    "Verification status unavailable",
                )
                pending != null -> ravenText(
                    "Перевірку не завершено",
                    "Проверка не завершена",
                    "Verification incomplete",
                )
                busy.value -> ravenText(
                    "Перевіряємо збережений стан…",
                    "Проверяем сохранённое состояние…",
                    "Reading saved status…",
                )
                else -> ravenText(
                    "Ще не підтверджено",
                    "Ещё не подтверждено",
                    "Not yet verified",
                )
            }
            // The colour follows the icon tint: the protected colour only for a verified
            // enrollment, muted for everything else.
            Text(
                text = statusText,
                modifier = Modifier.testTag("device-enrollment-status"),
                color = if (enrollment != null) RavenColors.protected else RavenColors.muted,
            )
            // completionAttempted is tested before expired. A request that is both expired and
            // attempted gets the retry text, which agrees with the reset button being hidden for
            // attempted requests.
            val explanation = when {
                enrollment != null -> {
                    // SHORT date and time use the default locale and time zone. A new formatter is
                    // built on each composition of this branch.
                    val enrolledAt = DateFormat.getDateTimeInstance(
                        DateFormat.SHORT,
                        DateFormat.SHORT,
                    ).format(Date(enrollment.receipt.enrolledAtEpochMillis))
                    ravenText(
                        "Сервер підтвердив захищений ключ і стан пристрою $enrolledAt. " +
                            "Це збережений результат, а не нова перевірка стану системи.",
                        "Сервер подтвердил защищённый ключ и состояние устройства $enrolledAt. " +
                            "Это сохранённый результат, а не новая проверка состояния системы.",
                        "The server verified this device and its protected key at $enrolledAt. " +
                            "This is a saved result, not a new system-health check.",
                    )
                }
                // This text promises that Retry resends the saved request and keeps the key.
                pending != null && pending.completionAttempted -> ravenText(
                    "Запит збережено. Повтор надсилає той самий запит і відновлює відповідь " +
                        "сервера, зберігаючи ключ.",
                    "Запрос сохранён. Повтор отправляет тот же запрос и восстанавливает ответ " +
                        "сервера, сохраняя ключ.",
                    "The request is saved. Retry resends that request and recovers the server " +
                        "response while retaining the key.",
                )
                // This branch is reached only for an expired request whose completion was not
                // attempted, since attempted ones stop at the branch above. That is the same
                // condition that shows the reset button.
                pending != null && pending.expired -> ravenText(
                    "Час незавершеного запиту минув. Його можна скасувати перед новою спробою.",
                    "Время незавершённого запроса истекло. Его можно отменить перед новой " +
                        "попыткой.",
                    "The unfinished request expired. It can be cancelled before a new attempt.",
                )
                // This is the only explanation shown for Unavailable, whatever code it carries.
                snapshot.value is DeviceEnrollmentSnapshot.Unavailable -> ravenText(
                    "Збережену реєстрацію не змінено. Потрібно відновити доступ до її профілю " +
                        "та ключа.",
                    "Сохранённая регистрация не изменена. Нужно восстановить доступ к её " +
                        "профилю и ключу.",
                    "Saved enrollment is unchanged. Access to its profile and key needs to be " +
                        "restored.",
                )
                else -> ravenText(
                    "Сервер окремо перевіряє захищений ключ і стан пристрою. Наявність акаунта " +
                        "сама по собі цього не підтверджує.",
                    "Сервер отдельно проверяет защищённый ключ и состояние устройства. Наличие " +
                        "аккаунта само по себе этого не подтверждает.",
                    "The server separately verifies the device and its protected key. Having an " +
                        "account alone does not confirm this.",
                )
            }
            Text(
                text = explanation,
                color = RavenColors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // Among the code shown, only the reset path writes this holder; enrollDevice also
            // receives it. The error stays visible until it is set to null again.
            error.value?.let { code ->
                Text(
                    text = enrollmentErrorText(code),
                    modifier = Modifier.testTag("device-enrollment-error"),
                    color = RavenColors.warning,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (busy.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // Once the enrollment is verified, no button is offered, so this card has no way to
            // verify again.
            if (actions != null && enrollment == null) {
                // Captured when the button is composed, so the click acts on the state the label
                // showed.
                val statusUnavailable = snapshot.value is DeviceEnrollmentSnapshot.Unavailable
                // The work runs in the composition's scope, so it is cancelled if the card leaves
                // composition. Clicks are blocked only while busy is true.
                Button(
                    onClick = {
                        scope.launch { enrollDevice(statusUnavailable, actions, busy, error, snapshot) }
                    },
                    modifier = Modifier.testTag("device-enrollment-start"),
                    enabled = !busy.value,
                ) {
                    Text(
                        when {
                            // Unavailable is checked first using the captured flag, so the label
                            // matches the branch that enrollDevice receives.
                            statusUnavailable -> ravenText(
                                "Оновити стан",
                                "Обновить состояние",
                                "Refresh status",
                            )
                            pending != null -> ravenText(
                                "Повторити запит",
                                "Повторить запрос",
                                "Retry request",
                            )
                            else -> ravenText(
                                "Перевірити пристрій",
                                "Проверить устройство",
                                "Verify device",
                            )
                        },
                    )
                }
                // Cancelling is offered only for an expired request that was never attempted. An
                // attempted one keeps its key and can only be retried.
                if (pending != null && pending.expired && !pending.completionAttempted) {
                    TextButton(
                        onClick = { confirmReset.value = true },
                        modifier = Modifier.testTag("device-enrollment-reset"),
                        enabled = !busy.value,
                    ) {
                        Text(
                            ravenText(
                                "Скасувати незавершений запит",
                                "Отменить незавершённый запрос",
                                "Cancel unfinished request",
                            ),
                        )
                    }
                }
            }
        }
    }
    // The dialog sits outside the card surface. Requiring non-null actions lets the confirm
    // handler call actions directly.
    if (confirmReset.value && actions != null) {
        AlertDialog(
            onDismissRequest = { confirmReset.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmReset.value = false
                        scope.launch {
                            // A stale error is cleared so a refusal from an earlier try does not
                            // outlive a successful reset.
                            busy.value = true
                            error.value = null
                            // This flag tells a failed reset apart from a failed read after a
                            // successful reset. Example: the reset returns, resetDone becomes
                            // true, then snapshot() throws. No RESET_REFUSED is shown, the read is
                            // tried once more, and if that also throws the state becomes
                            // Unavailable.
                            var resetDone = false
                            try {
                                actions.resetExpiredPending()
                                // The flag is set only after the reset returns, so an exception
                                // thrown by the reset leaves it false.
                                resetDone = true
                                // Reading again shows the state after the reset, replacing the
                                // Pending snapshot the dialog was opened from.
                                snapshot.value = actions.snapshot()
                            } catch (_: Exception) {
                                // A failed reset is shown as RESET_REFUSED. That text says the key is
                                // retained and the request can be retried.
                                if (!resetDone) error.value = "RESET_REFUSED"
                                // The nested try makes sure the snapshot is always reassigned
                                // after a failure, either with a fresh read or with Unavailable.
                                snapshot.value = try {
                                    actions.snapshot()
                                } catch (_: Exception) {
                                    DeviceEnrollmentSnapshot.Unavailable("ENROLLMENT_STATE_UNAVAILABLE")
                                }
                            } finally {
                                // Busy is cleared on every exit, so the start and reset buttons
                                // become enabled again.
                                busy.value = false
                            }
                        }
                    },
                ) {
                    Text(
                        ravenText(
                            "Скасувати запит",
                            "Отменить запрос",
                            "Cancel request",
                        ),
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmReset.value = false }) {
                    // Keep only closes the dialog. The pending request and its key stay as they
                    // were.
                    Text(
                        ravenText("Залишити", "Оставить", "Keep"),
                    )
                }
            },
            title = {
                Text(
                    ravenText(
                        "Скасувати незавершений запит?",
                        "Отменить незавершённый запрос?",
                        "Cancel the unfinished request?",
                    ),
                )
            },
            text = {
                Text(
                    ravenText(
                        "Збережений ключ буде видалено з безпечного сховища цього пристрою. Створення нового ключа переважно підтвердить невідомі дані або видасть помилку для заміни ключа.",
                        "Сохранённый ключ будет удалён из защищённого хранилища устройства. Создание нового ключа почти наверняка подтвердит неизвестные данные или выдаст ошибку для замены ключа.",
                        "The retained key will be removed from this device's secure store. Creating a new key almost certainly confirms the unknown data, or fails, so that the key is replaced.",
                    ),
                )
            },
        )
    }
}

/**
 * Maps a stored error code to one of seven messages by exact, case-sensitive string match. Several
 * codes share a message; for example, NOT_FOUND reads the same as BACKEND_UNAVAILABLE. Any code
 * not listed here gets the generic "could not finish" text.
 */
@Composable
private fun enrollmentErrorText(code: String): String {
    // RESET_REFUSED from the dialog shares its text with COMPLETION_UNKNOWN. Both say the key is
    // retained and the request can be retried.
    return when (code) {
        "AUTH_REQUIRED", "FORBIDDEN", "GONE" -> ravenText(
            "Сервер не підтвердив доступ цього пристрою до акаунта.",
            "Сервер не подтвердил доступ этого устройства к аккаунту.",
            "The server did not confirm this device's account access.",
        )
        "BACKEND_UNAVAILABLE", "NOT_FOUND" -> ravenText(
            "Серверна перевірка зараз недоступна. Спробуйте пізніше.",
            "Серверная проверка сейчас недоступна. Попробуйте позже.",
            "Server verification is unavailable. Try again later.",
        )
        "BAD_REQUEST", "ENROLLMENT_NOT_ACTIVE" -> ravenText(
            "Сервер не підтвердив пристрій. Реєстрацію не активовано.",
            "Сервер не подтвердил устройство. Регистрация не активирована.",
            "The server did not verify this device. Enrollment was not activated.",
        )
        "EXPIRED_PENDING" -> ravenText(
            "Час запиту минув. Скасуйте незавершений запит перед новою спробою.",
            "Время запроса истекло. Отмените незавершённый запрос перед новой попыткой.",
            "The request expired. Cancel the unfinished request before trying again.",
        )
        "MALFORMED_ENROLLMENT_CHALLENGE", "MALFORMED_ENROLLMENT_RESPONSE" -> ravenText(
            "Відповідь сервера не пройшла перевірку. Пристрій не активовано.",
            "Ответ сервера не прошёл проверку. Устройство не активировано.",
            "The server response failed validation. The device was not activated.",
        )
        "COMPLETION_UNKNOWN", "RESET_REFUSED" -> ravenText(
            "Результат ще не підтверджено. Ключ збережено; можна повторити запит.",
            "Результат ещё не подтверждён. Ключ сохранён; можно повторить запрос.",
            "The outcome is not confirmed. The key is retained; the request can be retried.",
        )
        else -> ravenText(
            "Перевірку не вдалося завершити. Збережену реєстрацію не змінено.",
            "Проверку не удалось завершить. Сохранённая регистрация не изменена.",
            "Verification could not finish. Saved enrollment is unchanged.",
        )
    }
}
