package com.taltavex.feature.securitycenter

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalUriHandler
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.network.AccountDeviceNoticeReview
import com.taltavex.core.network.AccountDeviceNoticeState
import com.taltavex.core.network.AccountDevicesApi
import com.taltavex.core.network.DeviceEnrollmentActions

/**
 * Most inputs default to null or a no-op; storageStatus is nullable yet defaults to UNKNOWN.
 */
@Composable
fun SecurityCenterScreen(
    language: RavenLanguage,
    accountDevicesApi: AccountDevicesApi? = null,
    onLanguageSelected: (RavenLanguage) -> Unit,
    onBack: () -> Unit,
    appLockEnabled: Boolean = false,
    appLockAvailable: Boolean = false,
    appLockChanging: Boolean = false,
    appLockError: String? = null,
    onAppLockEnabledChanged: (Boolean) -> Unit = {},
    storageStatus: EncryptedStorageStatus? = EncryptedStorageStatus.UNKNOWN,
    deviceEnrollmentActions: DeviceEnrollmentActions? = null,
    incomingCallChannelId: String? = null,
    blackModeEnabled: Boolean = false,
    blackModeAvailable: Boolean = false,
    blackModeChanging: Boolean = false,
    blackModeError: String? = null,
    onBlackModeEnabledChanged: (Boolean) -> Unit = {},
    onHistoryTransfer: (() -> Unit)? = null,
    onPrivacy: (() -> Unit)? = null,
    onDeviceLink: (() -> Unit)? = null,
    cameraShieldSettings: @Composable () -> Unit = {},
    deviceNoticeState: AccountDeviceNoticeState? = null,
    onDeviceNoticeRefresh: () -> Unit = {},
    onDeviceNoticeAcknowledge: (AccountDeviceNoticeReview) -> Unit = {},
    subscriptionSettings: @Composable () -> Unit = {}
) {
    // Remembered here so the scroll position survives recomposition of the Scaffold content.
    val listState = rememberLazyListState()
    // Coroutines launched in this scope are cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Composition locals can only be read during composition, so the handler is captured here and
    // passed down as a plain value.
    val uriHandler = LocalUriHandler.current
    // Kept across recompositions and shared by the Scaffold's snackbar host and the content, so
    // messages posted from the content appear in this host.
    val linkSnackbarHostState = remember { SnackbarHostState() }
    // Resolved once during composition and passed down as text, so the content can show it without
    // resolving it again.
    val linkOpenFailedMessage = ravenText(
        uk = "Не вдалося відкрити посилання. Перевірте, чи встановлено браузер.",
        ru = "Не удалось открыть ссылку. Проверьте, установлен ли браузер.",
        en = "Could not open this link. Check that a browser is installed."
    )
    // The content receives the Scaffold's padding so it is laid out clear of the top bar.
    Scaffold(
        containerColor = RavenColors.background,
        topBar = {
            RavenScreenTopBar(
                title = ravenText(
                    uk = "Центр безпеки",
                    ru = "Центр безопасности",
                    en = "Security Center"
                ),
                onBack = onBack,
                actionIcon = Icons.Default.Settings,
                actionContentDescription = ravenText(
                    uk = "Налаштування",
                    ru = "Настройки",
                    en = "Settings"
                )
            )
        },
        snackbarHost = { RavenHostedSnackbarHost(linkSnackbarHostState) }
    ) { contentPadding ->
        securityCenterScreenLambda7(
                listState,
                uriHandler,
                coroutineScope,
                linkOpenFailedMessage,
                language,
                onLanguageSelected,
                storageStatus,
                deviceEnrollmentActions,
                appLockEnabled,
                appLockAvailable,
                appLockChanging,
                appLockError,
                onAppLockEnabledChanged,
                incomingCallChannelId,
                accountDevicesApi,
                deviceNoticeState,
                onDeviceNoticeRefresh,
                onDeviceNoticeAcknowledge,
                blackModeEnabled,
                blackModeAvailable,
                blackModeChanging,
                blackModeError,
                onBlackModeEnabledChanged,
                cameraShieldSettings,
                subscriptionSettings,
                onPrivacy,
                onDeviceLink,
                onHistoryTransfer,
                linkSnackbarHostState,
                contentPadding,
            )
    }
}
