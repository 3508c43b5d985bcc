package com.taltavex.feature.securitycenter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.network.AccountDeviceNoticeState
import com.taltavex.core.network.AccountDevicesApi
import com.taltavex.core.network.DeviceEnrollmentActions
import kotlinx.coroutines.CoroutineScope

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
    incomingCallChannelId: String,
    deviceNoticeState: AccountDeviceNoticeState,
    accountDevicesApi: AccountDevicesApi?,
    onDeviceNoticeRefresh: () -> Unit,
    onDeviceNoticeAcknowledge: (String) -> Unit,
    blackModeEnabled: Boolean,
    blackModeAvailable: Boolean,
    blackModeChanging: Boolean,
    blackModeError: String?,
    onBlackModeEnabledChanged: (Boolean) -> Unit,
    cameraShieldSettings: @Composable () -> Unit,
    subscriptionSettings: @Composable () -> Unit,
    onPrivacy: () -> Unit,
    onDeviceLink: () -> Unit,
    onHistoryTransfer: () -> Unit,
) {
    // The box takes the scaffold insets and centers the capped list horizontally.
    Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // widthIn comes before fillMaxSize, so the list fills narrow screens but stops at 760dp on
        // wide ones. The 18dp side padding falls inside that cap, leaving at most 724dp for
        // content. Tests look the list up by its tag.
        LazyColumn(
            Modifier.widthIn(max = 760.dp).fillMaxSize().padding(horizontal = 18.dp).testTag("security-center-list"),
            state = listState,
            contentPadding = PaddingValues(bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Arguments are positional and follow securityCenterListContent's own order, not this
            // function's. Several share a type (Boolean, String?, () -> Unit), so a swapped pair
            // still compiles. The trailing this hands over the LazyListScope that the items are
            // added to.
            securityCenterListContent(deviceNoticeState, onPrivacy, onDeviceLink, onHistoryTransfer, uriHandler, scope, linkUnavailable, linkSnackbar, language, onLanguageSelected, storageStatus, deviceEnrollmentActions, appLockEnabled, appLockAvailable, appLockChanging, appLockError, onAppLockEnabledChanged, incomingCallChannelId, accountDevicesApi, onDeviceNoticeRefresh, onDeviceNoticeAcknowledge, listState, blackModeEnabled, blackModeAvailable, blackModeChanging, blackModeError, onBlackModeEnabledChanged, cameraShieldSettings, subscriptionSettings, this)
        }
    }
}
