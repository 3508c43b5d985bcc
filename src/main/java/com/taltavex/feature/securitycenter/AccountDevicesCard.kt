/*
 * Renders a card that lists the devices on the user's account and lets the user revoke access for
 * any other device after a confirmation dialog. A controller is built from the given API and kept
 * for as long as that API instance stays the same. The card reads the controller's state in a
 * lifecycle-aware way, asks for a refresh when the controller appears, and turns the busy flag,
 * revoked notice, error and device snapshot into text and buttons. Revocation takes two steps: a
 * row button stores a prompt holding the on-screen snapshot and device id, and the dialog's
 * confirm button clears that prompt and launches the revoke call.
 */
package com.taltavex.feature.securitycenter

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.network.AccountDevicesApi
import com.taltavex.core.network.AccountDevicesSnapshot
import com.taltavex.core.network.DirectoryDeviceStatus
import kotlinx.coroutines.launch

@Composable
fun AccountDevicesCard(api: AccountDevicesApi?) {
    // Keyed on api, so passing a different API instance builds a new controller, while
    // recompositions with the same one reuse it; a null API gives no controller at all.
    val controller = remember(api) { api?.let { AccountDevicesController(it) } }
    // With no controller, the card falls back to a freshly built default state, so the branches
    // below still have a value to read.
    val state = controller?.state?.collectAsStateWithLifecycle()?.value ?: AccountDevicesUiState()
    // Launched calls belong to this composition, so they are cancelled if the card leaves the
    // screen.
    val scope = rememberCoroutineScope()
    // Also keyed on api, so an open dialog is dropped when the API instance changes rather than
    // revoking through a different controller.
    var confirmation by remember(api) { mutableStateOf<DeviceRevocationPrompt?>(null) }

    // Runs once when the controller is first set and again whenever it is replaced; when the
    // controller is null the effect does nothing.
    LaunchedEffect(controller) {
        controller?.refresh()
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = RavenColors.surface,
        border = BorderStroke(1.dp, RavenColors.border.copy(alpha = 0.7f))
    ) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Outlined.Devices,
                    contentDescription = null,
                    tint = RavenColors.titanium
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    ravenText("Пристрої облікового запису", "Устройства аккаунта", "Account devices"),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold
                )
            }
            Text(
                ravenText(
                    "Перевірте, яким пристроям дозволено доступ до вашого облікового запису.",
                    "Проверьте, каким устройствам разрешён доступ к вашему аккаунту.",
                    "Review which devices have access to your account."
                ),
                color = RavenColors.muted,
                style = MaterialTheme.typography.bodySmall
            )

            // The controller is null exactly when api is null, so this hint is the only content
            // shown in that case.
            if (api == null) {
                Text(
                    ravenText(
                        "Список з’явиться після підключення облікового запису.",
                        "Список появится после подключения аккаунта.",
                        "Connect your account to view its devices."
                    ),
                    color = RavenColors.muted
                )
            } else {
                // These status blocks are independent checks rather than a chain, so a progress
                // bar, a revoked notice and an error can appear together.
                if (state.busy) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Text(
                        ravenText("Оновлюємо список…", "Обновляем список…", "Updating devices…"),
                        color = RavenColors.muted
                    )
                }
                if (state.accessRevoked) {
                    Text(
                        ravenText(
                            "Доступ вибраного пристрою вимкнено.",
                            "Доступ выбранного устройства отключён.",
                            "The selected device's access has been revoked."
                        ),
                        color = RavenColors.protected
                    )
                }
                // The string "CONFLICT" gets its own message asking the user to refresh and pick
                // the device again; any other non-null error falls back to the generic retry text.
                state.error?.let { error ->
                    Text(
                        if (error == "CONFLICT") {
                            ravenText(
                                "Список пристроїв змінився. Оновіть його та виберіть пристрій ще раз.",
                                "Список устройств изменился. Обновите его и выберите устройство ещё раз.",
                                "The device list changed. Refresh it and select the device again."
                            )
                        } else {
                            ravenText(
                                "Не вдалося оновити список. Спробуйте ще раз.",
                                "Не удалось обновить список. Попробуйте ещё раз.",
                                "Could not update devices. Try again."
                            )
                        },
                        color = RavenColors.warning
                    )
                }
                state.snapshot?.let { snapshot ->
                    snapshot.devices.forEach { device ->
                        HorizontalDivider(color = RavenColors.muted.copy(alpha = 0.15f))
                        // The label column takes the remaining width through weight, which pushes
                        // the revoke button to the row's end.
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    if (device.deviceId == snapshot.currentDeviceId) {
                                        ravenText("Цей телефон", "Этот телефон", "This phone")
                                    } else {
                                        ravenText(
                                            "Пристрій №${device.deviceId}",
                                            "Устройство №${device.deviceId}",
                                            "Device ${device.deviceId}"
                                        )
                                    },
                                    fontWeight = FontWeight.Medium
                                )
                                Text(
                                    when (device.status) {
                                        DirectoryDeviceStatus.ACTIVE -> ravenText(
                                            "Доступ дозволено",
                                            "Доступ разрешён",
                                            "Access allowed"
                                        )
                                        DirectoryDeviceStatus.REVOKED -> ravenText(
                                            "Доступ вимкнено",
                                            "Доступ отключён",
                                            "Access revoked"
                                        )
                                        DirectoryDeviceStatus.HIGH_RISK -> ravenText(
                                            "Доступ обмежено",
                                            "Доступ ограничен",
                                            "Access restricted"
                                        )
                                    },
                                    color = RavenColors.muted,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // No revoke button is offered for this phone or for a device that is
                            // already revoked; ACTIVE and HIGH_RISK devices other than this phone
                            // get one.
                            if (device.deviceId != snapshot.currentDeviceId &&
                                device.status != DirectoryDeviceStatus.REVOKED
                            ) {
                                // The click captures the snapshot that is on screen now. For
                                // example, if the list later refreshes, confirming still sends the
                                // snapshot the user was looking at when they tapped.
                                TextButton(
                                    onClick = {
                                        confirmation = DeviceRevocationPrompt(snapshot, device.deviceId)
                                    },
                                    enabled = !state.busy && confirmation == null
                                ) {
                                    deviceRevokeLabel()
                                }
                            }
                        }
                    }
                }
                // Refresh follows the same busy and dialog rule as the revoke buttons, so a
                // refresh cannot start while the user is confirming a revocation.
                TextButton(
                    onClick = { scope.launch { controller?.refresh() } },
                    enabled = !state.busy && confirmation == null
                ) { refreshLabel() }
            }
        }
    }

    // The dialog is shown only while a prompt is stored; tapping outside, Cancel or Confirm all
    // clear it.
    confirmation?.let { request ->
        AlertDialog(
            onDismissRequest = { confirmation = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmation = null
                        scope.launch { controller?.revoke(request.snapshot, request.deviceId) }
                    }
                ) { confirmLabel() }
            },
            dismissButton = { TextButton(onClick = { confirmation = null }) { dismissLabel() } },
            title = { dialogTitle() },
            text = {
                Text(
                    ravenText(
                        "Пристрій №${request.deviceId} більше не зможе отримувати нові повідомлення або дзвінки. Уже збережені на ньому дані залишаться.",
                        "Устройство №${request.deviceId} больше не сможет получать новые сообщения или звонки. Уже сохранённые на нём данные останутся.",
                        "Device ${request.deviceId} will no longer receive new messages or calls. Data already saved on that device will remain."
                    )
                )
            }
        )
    }
}

/**
 * Pairs the device the user picked with the exact device list it was picked from, so the later
 * revoke call receives both together.
 */
private data class DeviceRevocationPrompt(
    val snapshot: AccountDevicesSnapshot,
    val deviceId: Int,
)

// Fixed labels of the card and its revocation dialog.
@Composable
private fun deviceRevokeLabel() {
    /**
     * Used on each revocable device row; the dialog's confirm button uses the shorter confirmLabel
     * instead.
     */
    Text(ravenText("Вимкнути доступ", "Отключить доступ", "Revoke access"))
}

@Composable
private fun refreshLabel() {
    // Used on the card's single refresh button below the device list.
    Text(ravenText("Оновити список", "Обновить список", "Refresh devices"))
}

@Composable
private fun confirmLabel() {
    Text(ravenText("Вимкнути", "Отключить", "Revoke"))
}

@Composable
private fun dismissLabel() {
    Text(ravenText("Скасувати", "Отмена", "Cancel"))
}

@Composable
private fun dialogTitle() {
    // Title of the confirmation dialog; the dialog's body text, built inline in
    // AccountDevicesCard, names the specific device.
    Text(ravenText("Вимкнути доступ пристрою?", "Отключить доступ устройства?", "Revoke this device's access?"))
}
