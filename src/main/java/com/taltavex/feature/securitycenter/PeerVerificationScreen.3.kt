package com.taltavex.feature.securitycenter

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Collects one matching QR per expected device, then hands the scanned payloads to onConfirm only
 * when scanState.canConfirm holds and nothing is busy.
 */
@Composable
fun PeerVerificationScreen(
    state: PeerVerificationFormState,
    identities: List<PeerVerificationDeviceIdentity>,
    isBusy: Boolean,
    onConfirm: (approvedDevicePayloadsJsonArray: List<String>) -> Unit,
    modifier: Modifier = Modifier
) {
    val listState = rememberLazyListState()
    // Keyed on identities and listState, so any change to either rebuilds the scan state and drops
    // all matches scanned so far.
    var scanState by remember(identities, listState) {
        mutableStateOf(PeerVerificationScanState(identities = identities, listState = listState))
    }
    var scannerVisible by rememberSaveable { mutableStateOf(false) }
    var scanNotice by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, not saveable, so after recreation this is false again and the next tap goes
    // through the permission request once more.
    var cameraGranted by remember { mutableStateOf(false) }
    // A grant opens the scanner straight away; a denial only shows a notice and leaves the scanner
    // closed.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraGranted = granted
        if (granted) {
            scanNotice = null
            scannerVisible = true
        } else {
            scanNotice = "Camera permission denied."
        }
    }

    LazyColumn(
        state = listState,
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Shows the open scanner, otherwise the button that opens it.
        item("scan_controls") {
            if (scannerVisible) {
                QrScannerCard(
                    onDecoded = { rawValue ->
                        when (val result = scanState.scan(rawValue)) {
                            is PeerVerificationScanResult.Matched -> {
                                // The scanner closes after each match, so every further device
                                // needs its own tap and scan.
                                scanState = result.state
                                scanNotice = "Device ${result.deviceId} matched."
                                scannerVisible = false
                            }

                            is PeerVerificationScanResult.AlreadyMatched -> {
                                scanState = result.state
                                scanNotice = "Device ${result.deviceId} was already matched."
                                scannerVisible = false
                            }

                            is PeerVerificationScanResult.Rejected -> {
                                // State is left unchanged and the scanner stays open, so a wrong
                                // QR costs nothing and the user can scan again at once.
                                scanNotice = "QR does not match the current contact/device identity set."
                            }
                        }
                    },
                    onClose = { scannerVisible = false }
                )
            } else {
                // Disabled while busy or once the scanned count reaches the expected count; with
                // an expected count of zero it is never enabled.
                OutlinedButton(
                    onClick = {
                        scanNotice = null
                        if (cameraGranted) {
                            scannerVisible = true
                        } else {
                            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isBusy && scanState.scannedDeviceCount < scanState.expectedDeviceCount,
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Icon(imageVector = Icons.Outlined.CameraAlt, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        if (scanState.canConfirm) {
                            "ALL DEVICE QR CODES MATCHED"
                        } else {
                            "SCAN CONTACT QR (${scanState.scannedDeviceCount}/${scanState.expectedDeviceCount})"
                        }
                    )
                }
            }
        }


        item("confirm") {
            Button(
                onClick = { onConfirm(scanState.scannedPayloads.toList()) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = !isBusy && scanState.canConfirm,
                shape = RoundedCornerShape(17.dp)
            ) {
                // While busy the spinner replaces the icon, so the button keeps its label and
                // width.
                if (isBusy) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.width(10.dp))
                } else {
                    Icon(imageVector = Icons.Outlined.VerifiedUser, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text("CONFIRM EXACT DEVICE SET")
            }
        }
    }
}
