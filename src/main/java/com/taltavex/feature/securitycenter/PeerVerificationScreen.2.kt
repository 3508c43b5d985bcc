package com.taltavex.feature.securitycenter

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.messaging.ChatVerificationState
import com.taltavex.core.messaging.PeerVerificationChallenge

// Header action: refresh is disabled while loading or busy.
@Composable
private fun RowScope.RefreshAction(
    onRefresh: () -> Unit,
    loading: Boolean,
    busy: Boolean,
) {
    IconButton(onClick = onRefresh, enabled = !loading && !busy) {
        Icon(Icons.Default.Refresh, contentDescription = "Refresh")
    }
}

/**
 * Lays out the verification screen. The caller owns the mutable states; this composable writes the
 * selected device id and passes the scanner, notice and camera states on.
 */
@Composable
internal fun PeerVerificationContent(
    verificationState: ChatVerificationState,
    errorCode: String?,
    loading: Boolean,
    challenge: PeerVerificationChallenge?,
    selectedScannedDeviceId: MutableState<String?>,
    scannerVisible: MutableState<Boolean>,
    scanNotice: MutableState<String?>,
    busy: Boolean,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    cameraGranted: MutableState<Boolean>,
    onConfirm: (String) -> Unit,
    onRefresh: () -> Unit,
    padding: PaddingValues,
) {
    LazyColumn(
        modifier = Modifier.padding(padding).fillMaxSize().padding(horizontal = 18.dp),
        contentPadding = PaddingValues(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            TrustBanner(verificationState)
        }
        // The error banner sits under the trust banner and appears whether or not loading is in
        // progress or a challenge exists.
        if (errorCode != null) {
            item {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = RavenColors.critical.copy(alpha = 0.08f),
                ) {
                    Text(
                        text = verificationErrorText(errorCode),
                        modifier = Modifier.padding(16.dp),
                        color = RavenColors.critical,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Loading takes priority: the challenge is ignored until loading ends, and a null
        // challenge afterwards shows only the unavailable view with a refresh.
        if (loading) {
            item {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = RavenColors.teal, strokeWidth = 2.5.dp)
                }
            }
        } else if (challenge == null) {
            item {
                VerificationUnavailable(onRefresh = onRefresh)
            }
        } else {
            item {
                Text(
                    text = "Confirm these devices out of band.",
                    color = RavenColors.textPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // Keys are the device ids, so each card keeps its item identity across list changes;
            // LazyColumn throws if two devices share an id.
            items(challenge.devices, key = { it.deviceId }) { device ->
                QrDeviceCard(
                    device = device,
                    selected = selectedScannedDeviceId.value == device.deviceId,
                    onEdit = { selectedScannedDeviceId.value = device.deviceId },
                )
            }
            item {
                ScannerSection(
                    selectedScannedDeviceId = selectedScannedDeviceId,
                    scanNotice = scanNotice,
                    scannerVisible = scannerVisible,
                    busy = busy,
                    permissionLauncher = permissionLauncher,
                    cameraGranted = cameraGranted,
                )
            }
            // The notice row is added only while a notice is set, between the scanner and the
            // confirm section.
            scanNotice.value?.let { notice ->
                item {
                    Text(
                        text = notice,
                        color = if (notice.startsWith("Device")) RavenColors.protected else RavenColors.warning,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            item {
                ConfirmSection(
                    selectedScannedDeviceId = selectedScannedDeviceId,
                    busy = busy,
                    onConfirm = onConfirm,
                )
            }
            item {
                Text(
                    text = "Never confirm until the displayed QR codes were scanned from the peer device on this call.",
                    color = RavenColors.warning,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
