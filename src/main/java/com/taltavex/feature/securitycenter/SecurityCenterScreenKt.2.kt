package com.taltavex.feature.securitycenter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.network.AccountDeviceNoticeState
import com.taltavex.core.network.AccountDevicesApi
import com.taltavex.core.network.DeviceEnrollmentActions
import kotlinx.coroutines.CoroutineScope

// Builds the security center list: developer and support links, settings cards,
// the optional device notice and the optional privacy and new-phone buttons.
private fun LazyListScope.securityCenterItems(
    deviceNoticeState: AccountDeviceNoticeState?,
    onPrivacy: (() -> Unit)?,
    onDeviceLink: (() -> Unit)?,
    onHistoryTransfer: (() -> Unit)?,
    uriHandler: UriHandler,
    scope: CoroutineScope,
    linkUnavailable: String,
    linkSnackbar: SnackbarHostState,
    language: RavenLanguage,
    onLanguageSelected: (RavenLanguage) -> Unit,
    storageStatus: EncryptedStorageStatus,
    deviceEnrollmentActions: DeviceEnrollmentActions,
    appLockEnabled: Boolean,
    appLockAvailable: Boolean,
    appLockChanging: Boolean,
    appLockError: String?,
    onAppLockEnabledChanged: (Boolean) -> Unit,
    incomingCallChannelId: String?,
    accountDevicesApi: AccountDevicesApi?,
    onDeviceNoticeRefresh: () -> Unit,
    onDeviceNoticeAcknowledge: (AccountDeviceNoticeState) -> Unit,
    listState: LazyListState,
    blackModeEnabled: Boolean,
    blackModeAvailable: Boolean,
    blackModeChanging: Boolean,
    blackModeError: String?,
    onBlackModeEnabledChanged: (Boolean) -> Unit,
    cameraShieldSettings: @Composable () -> Unit,
    subscriptionSettings: @Composable () -> Unit,
) {
    // The key keeps this item's identity stable when optional items further down appear or
    // disappear. Keys must be unique within the list, because the lazy list rejects duplicates.
    item(key = "developer") {
        Spacer(Modifier.height(8.dp))
        // The lambda is rebuilt only when one of these three keys changes. Otherwise the same
        // instance survives recomposition, so the card receives a stable callback.
        val openSite = remember(uriHandler, scope, linkUnavailable) {
            {
                openDeveloperLink(
                    uriHandler = uriHandler,
                    scope = scope,
                    linkSnackbar = linkSnackbar,
                    linkUnavailable = linkUnavailable,
                    uri = "https://developer.example/",
                )
            }
        }
        val openInstagram = remember(uriHandler, scope, linkUnavailable) {
            {
                openDeveloperLink(
                    uriHandler = uriHandler,
                    scope = scope,
                    linkSnackbar = linkSnackbar,
                    linkUnavailable = linkUnavailable,
                    uri = "https://www.instagram.com/raven.developer.example",
                )
            }
        }
        DeveloperIdentityCard(
            onOpenSite = openSite,
            onOpenInstagram = openInstagram,
        )
    }
    // Items without a key are identified by position. Inserting or removing an item before them
    // changes which slot they reuse.
    item {
        LanguageCard(language, onLanguageSelected)
    }
    item {
        Hero(storageStatus)
    }
    item {
        DeviceEnrollmentCard(deviceEnrollmentActions)
    }
    // Both `when` blocks list every status with no else branch. A new status value must be handled
    // here before this compiles.
    item {
        SecurityCard(
            icon = Icons.Outlined.Key,
            title = ravenText("Ключ пристрою", "Ключ устройства", "Device key"),
            status = when (storageStatus) {
                EncryptedStorageStatus.OPEN -> ravenText("Доступний", "Доступен", "Available")
                EncryptedStorageStatus.OPENING -> ravenText("Перевіряється", "Проверяется", "Checking")
                // UNKNOWN and UNAVAILABLE deliberately share one status text, so neither claims
                // the key works.
                EncryptedStorageStatus.UNKNOWN, EncryptedStorageStatus.UNAVAILABLE -> ravenText("Не підтверджено", "Не подтверждено", "Not confirmed")
            },
            detail = when (storageStatus) {
                EncryptedStorageStatus.OPEN -> ravenText("Ключ відкрив зашифроване сховище на цьому пристрої.", "Ключ открыл зашифрованное хранилище на этом устройстве.", "The key opened encrypted storage on this device.")
                EncryptedStorageStatus.OPENING -> ravenText("Триває відкриття зашифрованого сховища.", "Идёт открытие зашифрованного хранилища.", "Encrypted storage is being opened.")
                EncryptedStorageStatus.UNKNOWN, EncryptedStorageStatus.UNAVAILABLE -> ravenText("Доступ до ключа сховища не підтверджено.", "Доступ к ключу хранилища не подтверждён.", "Access to the storage key is not confirmed.")
            },
            verified = storageStatus == EncryptedStorageStatus.OPEN,
        )
    }
    item {
        HorizontalDivider(Modifier.padding(horizontal = 18.dp))
    }
    item {
        AppLockCard(
            enabled = appLockEnabled,
            available = appLockAvailable,
            changing = appLockChanging,
            error = appLockError,
            onChange = onAppLockEnabledChanged,
        )
    }
    item {
        NotificationSettingsCard(incomingCallChannelId)
    }
    item(key = "account-devices") {
        AccountDevicesCard(accountDevicesApi)
    }
    // When there is no notice, no item is added at all. BlackModeCard and the other unkeyed items
    // after it then shift up by one slot.
    deviceNoticeState?.let { notice ->
        item {
            deviceNoticeItem(
                notice = notice,
                onRefresh = onDeviceNoticeRefresh,
                onAcknowledge = onDeviceNoticeAcknowledge,
                scope = scope,
                listState = listState,
            )
        }
    }
    item {
        BlackModeCard(
            enabled = blackModeEnabled,
            available = blackModeAvailable,
            changing = blackModeChanging,
            error = blackModeError,
            onChange = onBlackModeEnabledChanged,
        )
    }
    // These keyed slots host composables supplied by the caller. The key keeps their state
    // attached to them even when the notice item above comes or goes.
    item(key = "camera-shield") {
        cameraShieldSettings()
    }
    item(key = "subscription") {
        subscriptionSettings()
    }
    // A null action means there is no privacy entry point, so the button is omitted rather than
    // shown disabled.
    onPrivacy?.let { action -> item {
        OutlinedButton(
            onClick = action,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp).testTag("security-privacy"),
        ) {
            privacyButtonLabel()
        }
    } }
    // The heading is added only if at least one action exists, so it never appears on its own.
    // Each button below is shown only when its action is non-null.
    if (onDeviceLink != null || onHistoryTransfer != null) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = ravenText("Новий телефон", "Новый телефон", "New phone"),
                    fontWeight = FontWeight.SemiBold,
                )
                onDeviceLink?.let { action ->
                    OutlinedButton(
                        onClick = action,
                        modifier = Modifier.fillMaxWidth().testTag("security-device-link"),
                    ) {
                        deviceLinkButtonLabel()
                    }
                }
                onHistoryTransfer?.let { action ->
                    OutlinedButton(
                        onClick = action,
                        modifier = Modifier.fillMaxWidth().testTag("security-history-transfer"),
                    ) {
                        historyTransferButtonLabel()
                    }
                }
            }
        }
    }
    item(key = "support-and-account") {
        // A mailto URI goes through the same UriHandler path as the web links.
        val openSupportEmail = remember(uriHandler, scope, linkUnavailable) {
            {
                openDeveloperLink(
                    uriHandler = uriHandler,
                    scope = scope,
                    linkSnackbar = linkSnackbar,
                    linkUnavailable = linkUnavailable,
                    uri = "mailto:support@developer.example",
                )
            }
        }
        val openAccountDeletion = remember(uriHandler, scope, linkUnavailable) {
            {
                openDeveloperLink(
                    uriHandler = uriHandler,
                    scope = scope,
                    linkSnackbar = linkSnackbar,
                    linkUnavailable = linkUnavailable,
                    uri = "https://downloads.example/account-deletion",
                )
            }
        }
        RavenSupportCard(
            onOpenEmail = openSupportEmail,
            onOpenAccountDeletion = openAccountDeletion,
        )
    }
}
