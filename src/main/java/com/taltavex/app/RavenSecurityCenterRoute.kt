/*
 * Connects the security center screen to the app runtime, the black mode controller and the app
 * lock state. It reads optional pieces from a Ready runtime and from the RavenApplication, and
 * collects the device notice and black mode flows with lifecycle awareness. Each action is passed
 * to the screen only when the feature behind it exists; otherwise it is passed as null. Black mode
 * is read again on every resume, and error enums are turned into text in the selected language.
 */
package com.taltavex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.taltavex.core.camerashield.CameraShieldSettingsCard
import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.security.AppLockSnapshot
import com.taltavex.core.security.BlackModeError
import com.taltavex.core.security.BlackModeSnapshot
import com.taltavex.feature.securitycenter.EncryptedStorageStatus
import com.taltavex.feature.securitycenter.SecurityCenterScreen
import kotlinx.coroutines.launch

@Composable
internal fun RavenSecurityCenterRoute(
    runtimeState: RavenRuntimeState,
    language: RavenLanguage,
    onLanguageSelected: (RavenLanguage) -> Unit,
    appLockState: AppLockSnapshot,
    appLockAvailable: Boolean,
    onAppLockEnabledChanged: (Boolean) -> Unit,
    onBack: () -> Unit,
    onHistoryTransfer: (() -> Unit)? = null,
    onPrivacy: (() -> Unit)? = null,
    onDeviceLink: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // The safe cast yields null when the application context is not a RavenApplication. Black mode
    // then shows as disabled and unavailable, and no black mode call is made.
    val application = context.applicationContext as? RavenApplication
    val coroutineScope = rememberCoroutineScope()
    // Loading and Failed states leave runtime null, so every runtime-backed argument below becomes
    // null as well.
    val ready = runtimeState as? RavenRuntimeState.Ready
    val runtime = ready?.runtime
    val deviceNotices = runtime?.accountDeviceNotices
    val deviceNoticeState = deviceNotices?.state?.collectAsStateWithLifecycle()?.value
    // Checks the account's devices once per runtime when the screen opens; Retry repeats it.
    LaunchedEffect(deviceNotices) { deviceNotices?.refresh() }
    // Without an application there is no flow to collect, so the screen falls back to a snapshot
    // with black mode off.
    val blackModeState = application?.blackMode?.state?.collectAsStateWithLifecycle()?.value
        ?: BlackModeSnapshot(enabled = false)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keying on both the owner and the application registers the observer again if either one
    // changes. onDispose removes it, so an old lifecycle never keeps calling into the route.
    DisposableEffect(lifecycleOwner, application) {
        // Re-read the black mode setting whenever the screen returns to the foreground.
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    application?.refreshBlackMode()
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The when is exhaustive over the three runtime states, so adding a new state forces a choice
    // of storage status here.
    val storageStatus =
        when (runtimeState) {
            RavenRuntimeState.Loading -> EncryptedStorageStatus.OPENING
            is RavenRuntimeState.Failed -> EncryptedStorageStatus.UNAVAILABLE
            is RavenRuntimeState.Ready -> EncryptedStorageStatus.OPEN
        }
    SecurityCenterScreen(
        language = language,
        accountDevicesApi = runtime?.accountDevicesApi,
        onLanguageSelected = onLanguageSelected,
        onBack = onBack,
        appLockEnabled = appLockState.enabled,
        appLockAvailable = appLockAvailable,
        appLockChanging = appLockState.authenticating,
        appLockError = appLockFailureMessage(appLockState.failure, language),
        onAppLockEnabledChanged = onAppLockEnabledChanged,
        storageStatus = storageStatus,
        deviceEnrollmentActions = runtime?.deviceEnrollmentActions,
        incomingCallChannelId = RavenIncomingCallNotification.channelId,
        blackModeEnabled = blackModeState.enabled,
        blackModeAvailable = application != null,
        blackModeChanging = blackModeState.changing,
        blackModeError = blackModeFailureText(blackModeState.error, language),
        onBlackModeEnabledChanged =
            remember(application) { { enabled -> application?.updateBlackMode(enabled) } },
        onHistoryTransfer =
            if (onHistoryTransfer != null && runtime?.historyTransferAvailable == true) {
                onHistoryTransfer
            } else {
                null
            },
        onPrivacy =
            if (onPrivacy != null && runtime?.privacyControls != null) {
                onPrivacy
            } else {
                null
            },
        onDeviceLink =
            if (onDeviceLink != null && runtime?.validatedProfileAccountId != null) {
                onDeviceLink
            } else {
                null
            },
        cameraShieldSettings = { CameraShieldSettingsCard() },
        subscriptionSettings = {
            RavenSubscriptionCard(
                runtime = ready?.runtime,
            )
        },
        deviceNoticeState = deviceNoticeState,
        onDeviceNoticeRefresh =
            remember(coroutineScope, deviceNotices) {
                { coroutineScope.launch { deviceNotices?.refresh() } }
            },
        onDeviceNoticeAcknowledge =
            remember(coroutineScope, deviceNotices) {
                { review ->
                    coroutineScope.launch {
                        deviceNotices?.acknowledgeReview(review)
                    }
                    // The explicit Unit makes the lambda return Unit rather than the Job from
                    // launch.
                    Unit
                }
            },
    )
}

/**
 * Maps a black mode error to one sentence in the requested language, or to null when there is no
 * error, which shows no error text. For example, SAVE with ENGLISH returns the third entry of the
 * SAVE triple.
 */
private fun blackModeFailureText(
    failure: BlackModeError?,
    language: RavenLanguage,
): String? {
    val text =
        when (failure) {
            // The return exits the whole function from inside the when, so text is never built for
            // a null error.
            null -> return null
            BlackModeError.READ ->
                Triple(
                    "Не вдалося прочитати налаштування. Нові сповіщення приховують подробиці. Повторіть збереження.",
                    "Не удалось прочитать настройку. Новые уведомления скрывают подробности. Повторите сохранение.",
                    "The setting could not be read. New notifications hide details. Retry saving.",
                )
            BlackModeError.SAVE ->
                Triple(
                    "Не вдалося зберегти режим. Подробиці приховано в поточному запуску; збереження після перезапуску не підтверджено.",
                    "Не удалось сохранить режим. Подробности скрыты в текущем запуске; сохранение после перезапуска не подтверждено.",
                    "The setting could not be saved. Details are hidden for this session; persistence after restart is not confirmed.",
                )
            BlackModeError.NOTIFICATIONS ->
                Triple(
                    "Не вдалося прибрати попередні сповіщення. Нові сповіщення приховують подробиці. Повторіть спробу.",
                    "Не удалось убрать прежние уведомления. Новые уведомления скрывают подробности. Повторите попытку.",
                    "Earlier notifications could not be cleared. New notifications hide details. Retry.",
                )
        }
    // In each Triple, the first entry is the Ukrainian text, the second the Russian and the third the English text.
    return when (language) {
        RavenLanguage.UKRAINIAN -> text.first
        RavenLanguage.RUSSIAN -> text.second
        RavenLanguage.ENGLISH -> text.third
    }
}
