/*
 * Builds the security center screen in Compose. SecurityCenterScreen remembers the list state, a
 * coroutine scope, the URI handler and a snackbar host, and wraps everything in a Scaffold. It
 * passes its parameters down through SecurityCenterContent into securityCenterItems, which adds
 * the list items in a fixed order. The caller owns all toggle, storage and notice state; changes
 * go back up only through the callbacks. Link taps go through openDeveloperLink, which shows a
 * snackbar on the shared host when no link can open. The device notice uses the same scope and
 * list state to scroll to the account devices item, which sits at the index held in
 * ACCOUNT_DEVICES_ITEM_INDEX.
 */
package com.taltavex.feature.securitycenter

import android.content.ActivityNotFoundException
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.RavenIcons
import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.designsystem.RavenScreenHeader
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.network.AccountDeviceNoticeReview
import com.taltavex.core.network.AccountDeviceNoticeState
import com.taltavex.core.network.AccountDevicesApi
import com.taltavex.core.network.DeviceEnrollmentActions
import com.taltavex.feature.securitycenter.ComposableSingletonsSecurityCenterScreen.deviceLinkButtonLabel
import com.taltavex.feature.securitycenter.ComposableSingletonsSecurityCenterScreen.historyTransferButtonLabel
import com.taltavex.feature.securitycenter.ComposableSingletonsSecurityCenterScreen.privacyButtonLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Position of the "account-devices" item in the list. In securityCenterItems eight items come
 * before it, and each is added unconditionally: developer 0, language 1, hero 2, enrollment 3,
 * device key 4, divider 5, app lock 6, notifications 7. That puts account devices at 8. Adding,
 * removing or reordering any item above it moves the account devices item, so this value must be
 * changed to match.
 */
internal const val ACCOUNT_DEVICES_ITEM_INDEX = 8

/**
 * Stateless entry point. Every flag, error and status comes from the caller and is only displayed
 * here, and user actions are reported through the callbacks. The nullable actions and APIs default
 * to null. For onPrivacy, onDeviceLink, onHistoryTransfer and deviceNoticeState, null hides the
 * matching item. The nullable APIs are passed as they are to cards that receive them.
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
    // This list state is handed down to the device notice, so its "Review devices" button can
    // scroll this same list.
    val listState = rememberLazyListState()
    // This scope belongs to this composition. Snackbar and scroll coroutines launched from the
    // items run in it and are cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Remembered so that one host keeps its queue across recompositions. openDeveloperLink posts
    // to it, and the Scaffold's snackbarHost shows it.
    val linkSnackbarHostState = remember { SnackbarHostState() }
    // The failure text is resolved here, at the composable level, and passed down as a plain
    // String. That lets openDeveloperLink, which isn't composable, show it from a click handler.
    val linkOpenFailedMessage = ravenText(
        uk = "Не вдалося відкрити посилання. Перевірте, чи встановлено браузер.",
        ru = "Не удалось открыть ссылку. Проверьте, установлен ли браузер.",
        en = "Could not open this link. Check that a browser is installed."
    )
    // The Scaffold's content padding, which covers the top bar, is forwarded as pad. This keeps
    // the list from starting underneath the header.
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
        SecurityCenterContent(
                listState = listState,
                uriHandler = uriHandler,
                scope = coroutineScope,
                linkUnavailable = linkOpenFailedMessage,
                language = language,
                onLanguageSelected = onLanguageSelected,
                storageStatus = storageStatus ?: EncryptedStorageStatus.UNKNOWN,
                deviceEnrollmentActions = deviceEnrollmentActions,
                appLockEnabled = appLockEnabled,
                appLockAvailable = appLockAvailable,
                appLockChanging = appLockChanging,
                appLockError = appLockError,
                onAppLockEnabledChanged = onAppLockEnabledChanged,
                incomingCallChannelId = incomingCallChannelId,
                accountDevicesApi = accountDevicesApi,
                deviceNoticeState = deviceNoticeState,
                onDeviceNoticeRefresh = onDeviceNoticeRefresh,
                onDeviceNoticeAcknowledge = onDeviceNoticeAcknowledge,
                blackModeEnabled = blackModeEnabled,
                blackModeAvailable = blackModeAvailable,
                blackModeChanging = blackModeChanging,
                blackModeError = blackModeError,
                onBlackModeEnabledChanged = onBlackModeEnabledChanged,
                cameraShieldSettings = cameraShieldSettings,
                subscriptionSettings = subscriptionSettings,
                onPrivacy = onPrivacy,
                onDeviceLink = onDeviceLink,
                onHistoryTransfer = onHistoryTransfer,
                linkSnackbar = linkSnackbarHostState,
                pad = contentPadding,
            )
    }
}

// Screen body: a top-centered box holding the width-limited settings list.
@Composable
fun SecurityCenterContent(
    pad: PaddingValues,
    uriHandler: UriHandler,
    scope: CoroutineScope,
    linkUnavailable: String,
    listState: LazyListState,
    linkSnackbar: SnackbarHostState,
    language: RavenLanguage,
    onLanguageSelected: (RavenLanguage) -> Unit,
    storageStatus: EncryptedStorageStatus,
    deviceEnrollmentActions: DeviceEnrollmentActions?,
    appLockEnabled: Boolean,
    appLockAvailable: Boolean,
    appLockChanging: Boolean,
    appLockError: String?,
    onAppLockEnabledChanged: (Boolean) -> Unit,
    incomingCallChannelId: String?,
    deviceNoticeState: AccountDeviceNoticeState?,
    accountDevicesApi: AccountDevicesApi?,
    onDeviceNoticeRefresh: () -> Unit,
    onDeviceNoticeAcknowledge: (AccountDeviceNoticeReview) -> Unit,
    blackModeEnabled: Boolean,
    blackModeAvailable: Boolean,
    blackModeChanging: Boolean,
    blackModeError: String?,
    onBlackModeEnabledChanged: (Boolean) -> Unit,
    cameraShieldSettings: @Composable () -> Unit,
    subscriptionSettings: @Composable () -> Unit,
    onPrivacy: (() -> Unit)?,
    onDeviceLink: (() -> Unit)?,
    onHistoryTransfer: (() -> Unit)?,
) {
    // TopCenter alignment centres the width-capped list on wide windows. For example, in a 1000dp
    // wide window the 760dp list leaves 120dp on each side. On windows narrower than 760dp the
    // list simply fills the width.
    Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The order of modifiers matters here. The 760dp cap applies first and the 18dp horizontal
        // padding sits inside it, so content is at most 724dp wide. The 40dp bottom content
        // padding lets the last card scroll clear of the screen edge. The test tag is how tests
        // locate the list.
        LazyColumn(
            Modifier.widthIn(max = 760.dp).fillMaxSize().padding(horizontal = 18.dp).testTag("security-center-list"),
            state = listState,
            contentPadding = PaddingValues(bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Arguments are positional and follow securityCenterItems's own order, not this
            // function's. Several share a type (Boolean, String?, () -> Unit), so a swapped pair
            // still compiles. The items are added to this LazyColumn's LazyListScope.
            securityCenterItems(deviceNoticeState, onPrivacy, onDeviceLink, onHistoryTransfer, uriHandler, scope, linkUnavailable, linkSnackbar, language, onLanguageSelected, storageStatus, deviceEnrollmentActions, appLockEnabled, appLockAvailable, appLockChanging, appLockError, onAppLockEnabledChanged, incomingCallChannelId, accountDevicesApi, onDeviceNoticeRefresh, onDeviceNoticeAcknowledge, listState, blackModeEnabled, blackModeAvailable, blackModeChanging, blackModeError, onBlackModeEnabledChanged, cameraShieldSettings, subscriptionSettings)
        }
    }
}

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
    deviceEnrollmentActions: DeviceEnrollmentActions?,
    appLockEnabled: Boolean,
    appLockAvailable: Boolean,
    appLockChanging: Boolean,
    appLockError: String?,
    onAppLockEnabledChanged: (Boolean) -> Unit,
    incomingCallChannelId: String?,
    accountDevicesApi: AccountDevicesApi?,
    onDeviceNoticeRefresh: () -> Unit,
    onDeviceNoticeAcknowledge: (AccountDeviceNoticeReview) -> Unit,
    listState: LazyListState,
    blackModeEnabled: Boolean,
    blackModeAvailable: Boolean,
    blackModeChanging: Boolean,
    blackModeError: String?,
    onBlackModeEnabledChanged: (Boolean) -> Unit,
    cameraShieldSettings: @Composable () -> Unit,
    subscriptionSettings: @Composable () -> Unit,
) {
    // Keyed items keep their identity and remembered state when conditional items above or below
    // them appear or disappear. Unkeyed items are identified by position, so an unkeyed item
    // placed after the optional device notice shifts whenever that notice is shown.
    item(key = "developer") {
        Spacer(Modifier.height(8.dp))
        // remember keeps one lambda instance across recompositions. A new instance is created only
        // when the handler, scope or message changes, so the card receives a stable callback.
        val openSite = remember(uriHandler, scope, linkUnavailable) {
            {
                // Opens the developer website. If no app can handle the link, the shared snackbar
                // shows the failure message instead.
                openDeveloperLink(
                    uriHandler = uriHandler,
                    scope = scope,
                    linkSnackbar = linkSnackbar,
                    linkUnavailable = linkUnavailable,
                    uri = "https://developer.example/",
                )
            }
        }
        // Built the same way as openSite, with the same keys, but for the developer's social
        // profile link.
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
        // Receives the two ready-made link callbacks. The card itself never touches the URI
        // handler or the snackbar.
        DeveloperIdentityCard(
            onWebsite = openSite,
            onInstagram = openInstagram,
        )
    }
    // Selecting a language only calls back. The list's text changes once the caller passes the new
    // language down again.
    item {
        LanguageCard(language, onLanguageSelected)
    }
    // The large status banner. It reads the same storageStatus as the device key card below, so
    // the two always describe one state.
    item {
        Hero(storageStatus)
    }
    // The enrollment actions are passed through as they are, even when null.
    item {
        DeviceEnrollmentCard(deviceEnrollmentActions)
    }
    // The when blocks below cover every EncryptedStorageStatus value, so adding a value to that
    // enum will not compile until both the status line and the detail line handle it.
    item {
        SecurityCard(
            icon = Icons.Outlined.Key,
            title = ravenText("Ключ пристрою", "Ключ устройства", "Device key"),
            status = when (storageStatus) {
                EncryptedStorageStatus.OPEN -> ravenText("Доступний", "Доступен", "Available")
                EncryptedStorageStatus.OPENING -> ravenText("Перевіряється", "Проверяется", "Checking")
                // UNKNOWN and UNAVAILABLE share the "Not confirmed" wording in this card, while
                // Hero gives each of them its own headline. verified below is true only for OPEN,
                // so all three other states show the warning colour.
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
    // This 18dp inset is in addition to the list's own 18dp padding, so the divider ends 36dp
    // inside the list's outer edge.
    item {
        HorizontalDivider(Modifier.padding(horizontal = 18.dp))
    }
    // Named arguments matter here because AppLockCard declares available, changing, error and
    // enabled in that order, not the order of this screen's parameters.
    item {
        AppLockCard(
            enabled = appLockEnabled,
            available = appLockAvailable,
            changing = appLockChanging,
            error = appLockError,
            onChange = onAppLockEnabledChanged,
        )
    }
    // Only the channel id is passed. It may be null when the caller has none.
    item {
        NotificationSettingsCard(incomingCallChannelId)
    }
    // The ninth item, at index 8, matching ACCOUNT_DEVICES_ITEM_INDEX. The device notice's "Review
    // devices" button scrolls to this item by position, not by its key.
    item(key = "account-devices") {
        AccountDevicesCard(accountDevicesApi)
    }
    // The notice item is added only when the caller supplies a state. It then sits directly after
    // the account devices item, at index 9, and every unkeyed item after it moves down one
    // position.
    deviceNoticeState?.let { notice ->
        item {
            // Shares the screen's scope and list state, so scrolling started from the notice runs
            // in the screen's coroutine scope.
            deviceNoticeItem(
                notice = notice,
                onRefresh = onDeviceNoticeRefresh,
                onAcknowledge = onDeviceNoticeAcknowledge,
                scope = scope,
                listState = listState,
            )
        }
    }
    // Same pattern as app lock. The card only reflects the flags it is given and reports a
    // requested value through onChange.
    item {
        BlackModeCard(
            enabled = blackModeEnabled,
            available = blackModeAvailable,
            changing = blackModeChanging,
            error = blackModeError,
            onChange = onBlackModeEnabledChanged,
        )
    }
    // A slot for content supplied by the caller. The stable key keeps its remembered state when
    // the optional items before it appear or disappear.
    item(key = "camera-shield") {
        cameraShieldSettings()
    }
    // A caller-supplied slot like the camera shield item, also with its own stable key.
    item(key = "subscription") {
        subscriptionSettings()
    }
    // The privacy button exists only when a callback is given, so a null onPrivacy removes the
    // item instead of showing a disabled button.
    onPrivacy?.let { action -> item {
        OutlinedButton(
            onClick = action,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp).testTag("security-privacy"),
        ) {
            privacyButtonLabel()
        }
    } }
    // The "New phone" group is added when at least one of the two callbacks is present. Inside it,
    // each button appears only for its own non-null callback. For example, if only
    // onHistoryTransfer is set, the heading and one button are shown.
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
    // Always the last item. It builds its two link callbacks the same way as the developer item,
    // with the same remember keys.
    item(key = "support-and-account") {
        // Hands a mail URI to the URI handler. Devices without a mail app raise the same failure
        // path as a missing browser, so they get the same snackbar.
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
        // Opens the account deletion request page through the shared link helper.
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
        // Receives only the two ready-made link callbacks.
        RavenSupportCard(
            onSupport = openSupportEmail,
            onAccountDeletionRequest = openAccountDeletion,
        )
    }
}

// Opens the link; when it can't be opened, shows the "link unavailable" snackbar instead.
private fun openDeveloperLink(
    uriHandler: UriHandler,
    scope: CoroutineScope,
    linkSnackbar: SnackbarHostState,
    linkUnavailable: String,
    uri: String,
) {
    // openUri runs synchronously inside the click handler. Each failure case listed below launches
    // a coroutine because showSnackbar suspends until the message is dismissed. Any other
    // exception type is not caught here and propagates to the caller.
    try {
        // On Android, the platform handler starts an activity for this URI. When no app can handle
        // the URI, that start fails with the ActivityNotFoundException caught below.
        uriHandler.openUri(uri)
    } catch (_: ActivityNotFoundException) {
        // Launched in the screen's scope so the handler returns at once. Repeated failed taps each
        // launch their own showSnackbar call on the same host, and the host shows them one after
        // another.
        scope.launch { linkSnackbar.showSnackbar(linkUnavailable) }
    } catch (_: IllegalArgumentException) {
        // A malformed URI string is reported with the same generic message as a missing app.
        scope.launch { linkSnackbar.showSnackbar(linkUnavailable) }
    } catch (_: SecurityException) {
        // If the platform refuses to start the target activity, the same message is shown.
        scope.launch { linkSnackbar.showSnackbar(linkUnavailable) }
    }
}

/**
 * A thin wrapper that gives the Scaffold's snackbar slot a single host bound to the screen's link
 * snackbar state.
 */
@Composable
private fun RavenHostedSnackbarHost(linkSnackbar: SnackbarHostState) {
    SnackbarHost(linkSnackbar)
}

@Composable
private fun SecurityCenterHeader(onBack: () -> Unit) {
    RavenScreenHeader(
        title = ravenText("ЦЕНТР БЕЗПЕКИ", "ЦЕНТР БЕЗОПАСНОСТИ", "SECURITY CENTER"),
        subtitle = ravenText("Пристрої, приватність і доступ", "Устройства, приватность и доступ", "Devices, privacy and access"),
        modifier = Modifier.statusBarsPadding(),
        actions = {
            IconButton(onClick = onBack) {
                Icon(RavenIcons.Back, contentDescription = ravenText("Назад", "Назад", "Back"), tint = MaterialTheme.colorScheme.primary)
            }
        },
    )
}

// Content of the app-lock card: the fingerprint icon, the lock title and state,
// the switch, and the hint and progress or error text below it.
// ── Центр безпеки ──────────────────────────────────────────────────────────────

@Composable
fun AppLockCard(
    available: Boolean,
    changing: Boolean,
    error: String?,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // Unlike the surrounding cards, this content is not wrapped in a Surface. It is a padded
    // Column placed directly in the list item.
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon colour follows enabled alone. An enabled lock keeps the protected tint even
            // while it is unavailable or changing.
            Icon(
                Icons.Outlined.Fingerprint,
                contentDescription = null,
                tint = if (enabled) RavenColors.protected else RavenColors.titanium,
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    ravenText("Блокування додатка", "Блокировка приложения", "App lock"),
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = if (enabled) {
                        ravenText("Увімкнено", "Включено", "Enabled")
                    } else {
                        ravenText("Вимкнено", "Выключено", "Disabled")
                    },
                    color = if (enabled) RavenColors.protected else RavenColors.muted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The Switch is controlled. Tapping it only reports the requested value through
            // onChange, and the thumb moves once the caller passes a new enabled value back. It is
            // disabled while the lock is unavailable or a change is in progress, so a second
            // request can't be started mid-change.
            Switch(
                checked = enabled,
                onCheckedChange = onChange,
                enabled = available && !changing,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The hint depends only on available. When unavailable, it asks the user to set a device
        // screen lock first, which matches the switch being disabled in that state.
        Text(
            text = if (available) {
                ravenText(
                    "Після виходу з RAVEN чати закриваються до системного підтвердження особи. Для вимкнення теж потрібне підтвердження.",
                    "После выхода из RAVEN чаты закрываются до системного подтверждения личности. Для отключения тоже нужно подтверждение.",
                    "After leaving RAVEN, chats stay hidden until system authentication. Turning this off also requires authentication.",
                )
            } else {
                ravenText(
                    "Спочатку налаштуйте PIN, пароль або графічний ключ Android.",
                    "Сначала настройте PIN, пароль или графический ключ Android.",
                    "Set an Android screen-lock PIN, password or pattern first.",
                )
            },
            color = RavenColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        // A progress bar shows while a change is pending. It can appear together with the error
        // text below it.
        if (changing) {
            Spacer(Modifier.height(10.dp))
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // The error string is shown exactly as the caller provided it. Setting it back to null
        // hides it.
        if (error != null) {
            Spacer(Modifier.height(10.dp))
            Text(error, color = RavenColors.warning, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun LanguageCard(
    language: RavenLanguage,
    onLanguageSelected: (RavenLanguage) -> Unit,
) {
    // Uses the same rounded, bordered surface style as SecurityCard, with a 16dp inner padding
    // instead of 18dp.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = RavenColors.surface,
        border = BorderStroke(1.dp, RavenColors.border.copy(alpha = 0.7f)),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = ravenText("Мова інтерфейсу", "Язык интерфейса", "Interface language"),
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Each chip has weight 1f, so the row is split evenly after the 8dp gaps. For N
            // entries, each chip gets 1/N of the width minus (N−1)×8dp. maxLines = 1 keeps a long
            // label from wrapping and making one chip taller than the others.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One equally wide chip per supported language
                RavenLanguage.entries.forEach { option ->
                    FilterChip(
                        selected = option == language,
                        onClick = { onLanguageSelected(option) },
                        label = { Text(option.label, maxLines = 1) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
private fun Hero(storageStatus: EncryptedStorageStatus) {
    // The largest card in the list: a 32dp corner radius, no border, and 24dp padding.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(32.dp),
        color = RavenColors.surface,
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
        ) {
            Icon(
                imageVector = Icons.Outlined.Security,
                contentDescription = null,
                modifier = Modifier.size(42.dp),
                // Shield is green only once the encrypted storage is actually open
                tint = if (storageStatus == EncryptedStorageStatus.OPEN) RavenColors.protected else RavenColors.warning,
            )
            Spacer(Modifier.height(18.dp))
            // Both when blocks cover every EncryptedStorageStatus value, each with its own
            // headline and detail text. Adding a value to the enum will not compile until both
            // blocks handle it.
            Text(
                text = when (storageStatus) {
                    EncryptedStorageStatus.OPEN -> ravenText(
                        "ЗАШИФРОВАНЕ СХОВИЩЕ ВІДКРИТО",
                        "ЗАШИФРОВАННОЕ ХРАНИЛИЩЕ ОТКРЫТО",
                        "ENCRYPTED STORAGE OPEN",
                    )
                    EncryptedStorageStatus.OPENING -> ravenText(
                        "ВІДКРИВАЄМО ЗАШИФРОВАНЕ СХОВИЩЕ",
                        "ОТКРЫВАЕМ ЗАШИФРОВАННОЕ ХРАНИЛИЩЕ",
                        "OPENING ENCRYPTED STORAGE",
                    )
                    EncryptedStorageStatus.UNKNOWN -> ravenText(
                        "СТАН СХОВИЩА НЕ ПЕРЕВІРЕНО",
                        "СОСТОЯНИЕ ХРАНИЛИЩА НЕ ПРОВЕРЕНО",
                        "STORAGE NOT CHECKED",
                    )
                    EncryptedStorageStatus.UNAVAILABLE -> ravenText(
                        "СХОВИЩЕ НЕДОСТУПНЕ",
                        "ХРАНИЛИЩЕ НЕДОСТУПНО",
                        "STORAGE UNAVAILABLE",
                    )
                },
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineSmall,
            )
            // The muted explanation under the headline. It follows the same four-way split as the
            // headline above.
            Text(
                text = when (storageStatus) {
                    EncryptedStorageStatus.OPEN -> ravenText(
                        "Історія чатів відкривається лише з ключем, захищеним на цьому пристрої.",
                        "История чатов открывается только с ключом, защищённым на этом устройстве.",
                        "Chat history opens only with the key protected on this device.",
                    )
                    EncryptedStorageStatus.OPENING -> ravenText(
                        "RAVEN перевіряє локальне сховище та його ключ.",
                        "RAVEN проверяет локальное хранилище и его ключ.",
                        "RAVEN is checking local storage and its key.",
                    )
                    EncryptedStorageStatus.UNKNOWN -> ravenText(
                        "Стан локального сховища ще не підтверджено.",
                        "Состояние локального хранилища ещё не подтверждено.",
                        "Local storage readiness has not been confirmed.",
                    )
                    EncryptedStorageStatus.UNAVAILABLE -> ravenText(
                        "Доступ до локальної історії зараз закритий.",
                        "Доступ к локальной истории сейчас закрыт.",
                        "Local chat history is currently unavailable.",
                    )
                },
                color = RavenColors.muted,
            )
        }
    }
}

/**
 * Shows one check as a row with an icon, then a title, a status line and a muted description
 * stacked to its right. The caller supplies the status wording and the verified flag separately, so
 * the two should agree.
 */
@Composable
internal fun SecurityCard(
    icon: ImageVector,
    title: String,
    status: String,
    detail: String,
    verified: Boolean,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = RavenColors.surface,
        border = BorderStroke(1.dp, RavenColors.border.copy(alpha = .7f)),
    ) {
        // The icon is vertically centred against the three stacked lines, so a long detail that
        // wraps grows the card downward around it.
        Row(
            modifier = Modifier.padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This tint and the status text colour below both come from verified, so the icon and its
            // label always show the same state.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = if (verified) RavenColors.protected else RavenColors.warning,
            )
            Spacer(Modifier.width(14.dp))
            // Title, status and detail are plain Text with no line limit, so long wording wraps
            // instead of being cut off.
            Column {
                Text(text = title, fontWeight = FontWeight.SemiBold)
                Text(text = status, color = if (verified) RavenColors.protected else RavenColors.warning)
                Text(text = detail, color = RavenColors.muted)
            }
        }
    }
}

// The black mode card lays out the mode title, status and switch, the extra notices
// and the list of always-on protections.
@Composable
internal fun BlackModeCard(
    enabled: Boolean,
    changing: Boolean,
    available: Boolean,
    error: String?,
    onChange: (Boolean) -> Unit
) {
    // The branches are checked in order, so the first true condition wins: error, then changing,
    // then not available, then enabled. For example, error set with changing true shows "Needs
    // attention", and available false with enabled true shows "State not confirmed".
    val stateText = when {
        error != null -> ravenText("Потрібна увага", "Требуется внимание", "Needs attention")
        changing -> ravenText("Застосовуємо налаштування приватності…", "Применяем настройки приватности…", "Applying privacy settings…")
        !available -> ravenText("Стан не підтверджено", "Состояние не подтверждено", "State not confirmed")
        enabled -> ravenText("Зараз увімкнено", "Сейчас включено", "Currently enabled")
        else -> ravenText("Зараз вимкнено", "Сейчас выключено", "Currently disabled")
    }
    // Uses the same priority as stateText, but splits the error case by enabled. An enabled mode
    // with an error still says that new notifications hide details, while a disabled one only asks
    // for attention.
    val suffix = when {
        error != null && enabled -> ravenText(
            "Нові сповіщення приховують подробиці. Перевірте повідомлення нижче.",
            "Новые уведомления скрывают подробности. Проверьте сообщение ниже.",
            "New notifications hide details. Check the message below."
        )
        error != null -> ravenText(
            "Налаштування приватності сповіщень потребує перевірки.",
            "Настройки приватности уведомлений требуют проверки.",
            "Notification privacy settings need attention."
        )
        changing -> ravenText("Застосовуємо налаштування приватності…", "Применяем настройки приватности…", "Applying privacy settings…")
        !available -> ravenText("Не вдалося підтвердити налаштування приватності сповіщень.", "Не удалось подтвердить настройки приватности уведомлений.", "Notification privacy settings could not be confirmed.")
        enabled -> ravenText("Імена відправників і подробиці у сповіщеннях приховані.", "Имена отправителей и подробности в уведомлениях скрыты.", "Sender names and notification details are hidden.")
        else -> ravenText("У сповіщеннях можуть відображатися імена відправників. Текст переписки не показується.", "В уведомлениях могут отображаться имена отправителей. Текст переписки не показывается.", "Notifications may show sender names. Conversation text is not shown.")
    }

    // The Caution tone, with a warning border, is used exactly when an error is present.
    // Unavailable or changing states keep the normal border.
    RavenCard(tone = if (error == null) RavenCardTone.Normal else RavenCardTone.Caution) {
        Column(Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The tint checks are in order. An error makes it warning-coloured first. The
                // protected colour needs enabled, available and not changing all together, and
                // everything else is titanium.
                Icon(
                    imageVector = Icons.Outlined.DarkMode,
                    contentDescription = null,
                    tint = when {
                        error != null -> RavenColors.warning
                        enabled && available && !changing -> RavenColors.`protected`
                        else -> RavenColors.titanium
                    }
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("BLACK MODE", fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                    // Unavailable is shown in the warning colour even without an error, matching
                    // the "State not confirmed" wording.
                    Text(stateText, color = if (error != null || !available) RavenColors.warning else RavenColors.muted, style = MaterialTheme.typography.labelMedium)
                }
                val switchLabel = ravenText("Увімкнути BLACK MODE", "Включить BLACK MODE", "Enable BLACK MODE")
                // The semantics description gives screen readers a label for the switch, which has
                // no visible text of its own. The test tag is how tests find it. Like the app lock
                // switch, it is controlled and disabled while unavailable or changing.
                Switch(
                    checked = enabled,
                    onCheckedChange = onChange,
                    modifier = Modifier
                        .testTag("black-mode-switch")
                        .semantics { contentDescription = switchLabel },
                    enabled = available && !changing
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(
                suffix,
                color = RavenColors.muted
            )
            if (changing) {
                Spacer(Modifier.height(10.dp))
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            if (error != null) {
                Spacer(Modifier.height(10.dp))
                Text(ravenText("Потрібна увага", "Требуется внимание", "Needs attention"), color = RavenColors.warning, fontWeight = FontWeight.Medium)
                Text(error, color = RavenColors.warning, style = MaterialTheme.typography.bodySmall)
                // Retry calls onChange with the current enabled value, which asks the caller to
                // apply the same state again. For example, if enabled is true, tapping it calls
                // onChange(true). It is disabled under the same conditions as the switch.
                OutlinedButton(
                    onClick = { onChange(enabled) },
                    enabled = available && !changing,
                    content = { Text(ravenText("Повторити", "Повторить", "Retry")) }
                )
            }
            // From here to the end, the text is fixed. None of it depends on this card's
            // parameters.
            Spacer(Modifier.height(14.dp))
            HorizontalDivider(color = RavenColors.muted.copy(alpha = 0.2f))
            Spacer(Modifier.height(10.dp))
            Text(
                ravenText("Постійні засоби захисту", "Постоянные средства защиты", "Always-on protections"),
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(6.dp))
            Text(ravenText("Захист від системних знімків і запису екрана завжди увімкнено.", "Защита от системных снимков и записи экрана всегда включена.", "System screenshot and screen recording protection is always enabled."), color = RavenColors.muted, style = MaterialTheme.typography.bodySmall)
            Text(ravenText("Для дзвінків завжди налаштовано лише ретрансляцію.", "Для звонков всегда настроена только ретрансляция.", "Calls are always configured to use relays only."), color = RavenColors.muted, style = MaterialTheme.typography.bodySmall)
            Text(ravenText("Аналітика Firebase завжди вимкнена.", "Аналитика Firebase всегда выключена.", "Firebase analytics is always disabled."), color = RavenColors.muted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            Text(
                ravenText("Режим не блокує зйомку іншою камерою та не усуває всі мережеві метадані.", "Режим не блокирует съёмку другой камерой и не устраняет все сетевые метаданные.", "This mode does not block an external camera or eliminate all network metadata."),
                color = RavenColors.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * The notice about devices this phone has not seen yet. "Review devices" scrolls to the account
 * devices card; "These are mine" acknowledges the review the notice came with. While a check runs
 * the notice shows a progress bar; a failed check offers a retry through onRefresh.
 */
@Composable
private fun deviceNoticeItem(
    notice: AccountDeviceNoticeState,
    onRefresh: () -> Unit,
    onAcknowledge: (AccountDeviceNoticeReview) -> Unit,
    scope: CoroutineScope,
    listState: LazyListState,
) {
    // The notice uses the Caution border when there are unreviewed devices or an error code. A
    // clean observation with neither uses the normal border.
    RavenCard(tone = if (notice.unreviewedDeviceIds.isEmpty() && notice.errorCode == null) RavenCardTone.Normal else RavenCardTone.Caution) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                ravenText("Нові пристрої акаунта", "Новые устройства аккаунта", "New account devices"),
                fontWeight = FontWeight.SemiBold,
            )
            // The loading bar is independent of the content below. It can show together with a
            // device list or an error.
            if (notice.loading) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // The ids are joined for the sentence below. For example, ["a", "b"] becomes "a, b".
            // An empty list gives an empty string, but that string is used only when the list is
            // non-empty.
            val devices = notice.unreviewedDeviceIds.joinToString(", ")
            // Unreviewed devices take priority. "No new devices" appears only when there are none
            // and hasObservation is true, and if neither holds, no status line is shown.
            when {
                notice.unreviewedDeviceIds.isNotEmpty() -> Text(
                    ravenText(
                        "Доступ до акаунта отримали пристрої, яких цей телефон ще не бачив: $devices.",
                        "Доступ к аккаунту получили устройства, которых этот телефон ещё не видел: $devices.",
                        "Devices this phone has not seen yet have access to your account: $devices.",
                    ),
                    modifier = Modifier.testTag("device-notice-devices"),
                    color = RavenColors.warning,
                )
                notice.hasObservation -> Text(
                    ravenText("Нових пристроїв немає.", "Новых устройств нет.", "No new devices."),
                    color = RavenColors.muted,
                )
            }
            // Checked separately from the when above, so the failure line can appear alongside a
            // device list or alongside "No new devices".
            if (notice.errorCode != null) {
                Text(
                    ravenText(
                        "Не вдалося перевірити пристрої акаунта.",
                        "Не удалось проверить устройства аккаунта.",
                        "Could not check your account devices.",
                    ),
                    color = RavenColors.warning,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Scrolling is launched in the screen's scope because it suspends. It targets the
                // account devices item by its list position.
                if (notice.unreviewedDeviceIds.isNotEmpty()) {
                    OutlinedButton(
                        onClick = { scope.launch { scrollToAccountDevices(listState) } },
                        modifier = Modifier.testTag("device-notice-review"),
                    ) { Text(ravenText("Переглянути", "Просмотреть", "Review devices")) }
                }
                // The acknowledge button is shown whenever the state carries a review, even when
                // no unreviewed ids are listed. It passes that exact review object back. It is
                // disabled while loading, so a review can't be acknowledged while another check is
                // still running.
                notice.review?.let { review ->
                    OutlinedButton(
                        onClick = { onAcknowledge(review) },
                        modifier = Modifier.testTag("device-notice-acknowledge"),
                        enabled = !notice.loading,
                    ) { Text(ravenText("Це мої пристрої", "Это мои устройства", "These are mine")) }
                }
                // Retry appears only with an error code. It is disabled while loading, so a second
                // refresh isn't started while one is running.
                if (notice.errorCode != null) {
                    OutlinedButton(onClick = onRefresh, enabled = !notice.loading) {
                        Text(ravenText("Повторити", "Повторить", "Retry"))
                    }
                }
            }
        }
    }
}

/** Normal cards get the usual border; Caution ones a warning-coloured border. */
private enum class RavenCardTone { Normal, Caution }

/**
 * A shared bordered surface for the black mode card and the device notice. The tone selects only
 * the border colour; the shape, fill and full width stay the same.
 */
@Composable
private fun RavenCard(
    tone: RavenCardTone,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = RavenColors.surface,
        border = BorderStroke(
            1.dp,
            when (tone) {
                RavenCardTone.Normal -> RavenColors.border.copy(alpha = .7f)
                RavenCardTone.Caution -> RavenColors.warning.copy(alpha = .6f)
            },
        ),
        content = content,
    )
}

/**
 * The screen header with a back button at the start and the action icon, with its description for
 * screen readers, at the end.
 */
@Composable
private fun RavenScreenTopBar(
    title: String,
    onBack: () -> Unit,
    actionIcon: ImageVector,
    actionContentDescription: String,
) {
    // The action icon is a plain Icon, not a button, so it has no click handler. Its 12dp padding
    // gives it roughly the same spacing as the back IconButton at the start.
    RavenScreenHeader(
        title = title,
        modifier = Modifier.statusBarsPadding(),
        navigation = {
            IconButton(onClick = onBack) {
                Icon(RavenIcons.Back, contentDescription = ravenText("Назад", "Назад", "Back"))
            }
        },
        actions = {
            Icon(
                actionIcon,
                contentDescription = actionContentDescription,
                modifier = Modifier.padding(12.dp),
                tint = RavenColors.titanium,
            )
        },
    )
}
