/*
 * Shows a banner with a retry button while the runtime's authorization state is AUTH_REQUIRED, and
 * shows nothing in any other state. The composable collects that state, tells the user that data
 * stays on the device, and keeps two pieces of local state: whether a retry is running and what
 * the last retry returned. Pressing the button launches a coroutine that awaits the application's
 * server-authorization retry for this runtime. The result then picks which extra message, if any,
 * the banner shows.
 */
package com.taltavex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.network.BackendAuthorizationState
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
internal fun RuntimeAuthorizationStatus(
    runtime: RavenRuntime,
    application: RavenApplication,
) {
    val authorization by runtime.authorizationState.collectAsStateWithLifecycle()
    // The state and scope below are created only after this check. Once authorization leaves
    // AUTH_REQUIRED, they leave composition and the scope is cancelled, so a later return to
    // AUTH_REQUIRED starts with no message and an enabled button.
    if (authorization != BackendAuthorizationState.AUTH_REQUIRED) return
    val scope = rememberCoroutineScope()
    // Keyed on runtime, so passing a different runtime instance resets both flags.
    var checking by remember(runtime) { mutableStateOf(false) }
    // Stays null until a retry ends. Only CALL_IN_PROGRESS and UNAVAILABLE add a line; null or any
    // other value shows nothing extra.
    var result by remember(runtime) { mutableStateOf<RuntimeAuthorizationRetryResult?>(null) }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("authorization-required"),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each ravenText call here gets the same message in Ukrainian, Russian and English, in
            // that order.
            Text(
                ravenText(
                    "Сервер не підтвердив доступ",
                    "Сервер не подтвердил доступ",
                    "The server has not confirmed access",
                ),
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                ravenText(
                    "Історія й чернетки залишаються на цьому пристрої. Нові повідомлення зберігаються локально.",
                    "История и черновики остаются на этом устройстве. Новые сообщения сохраняются локально.",
                    "History and drafts remain on this device. New messages are stored locally.",
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            when (result) {
                RuntimeAuthorizationRetryResult.CALL_IN_PROGRESS -> Text(
                    ravenText(
                        "Завершіть поточний дзвінок, потім повторіть перевірку.",
                        "Завершите текущий звонок, затем повторите проверку.",
                        "Finish the current call, then check again.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                RuntimeAuthorizationRetryResult.UNAVAILABLE -> Text(
                    ravenText(
                        "Не вдалося перевірити доступ. Спробуйте ще раз пізніше.",
                        "Не удалось проверить доступ. Попробуйте ещё раз позже.",
                        "Access could not be checked. Try again later.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                else -> Unit
            }
            // Disabling the button while checking keeps a second retry from starting before the
            // first one settles.
            TextButton(
                enabled = !checking,
                modifier = Modifier.testTag("authorization-retry"),
                onClick = {
                    checking = true
                    scope.launch {
                        try {
                            // Waits for whatever retryServerAuthorization hands back for this
                            // runtime; a thrown error goes to the handlers below instead.
                            result = application.retryServerAuthorization(runtime).await()
                        } catch (cause: CancellationException) {
                            // Rethrowing lets cancellation stop the coroutine, for example when
                            // the banner leaves composition. Without it, cancellation would be
                            // caught below and shown as UNAVAILABLE.
                            throw cause
                        } catch (_: Exception) {
                            // Any other failure is shown with the same "try again later" text as
                            // an UNAVAILABLE result.
                            result = RuntimeAuthorizationRetryResult.UNAVAILABLE
                        } finally {
                            // Re-enable the button however the retry ended, including cancellation.
                            checking = false
                        }
                    }
                },
            ) {
                Text(
                    if (checking) {
                        ravenText("Перевірка…", "Проверка…", "Checking…")
                    } else {
                        ravenText(
                            "Перевірити доступ",
                            "Проверить доступ",
                            "Check access",
                        )
                    },
                )
            }
        }
    }
}
