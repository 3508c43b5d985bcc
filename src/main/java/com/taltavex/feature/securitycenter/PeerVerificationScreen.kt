package com.taltavex.feature.securitycenter

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.RavenScreenHeader
import com.taltavex.core.messaging.ChatVerificationState
import com.taltavex.core.messaging.PeerVerificationChallenge

@Composable
fun PeerVerificationScreen(
    peerDisplayName: String,
    verificationState: ChatVerificationState,
    challenge: PeerVerificationChallenge?,
    loading: Boolean,
    busy: Boolean,
    errorCode: String?,
    onRefresh: () -> Unit,
    onConfirm: (List<String>) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // One key per device set: QR payloads joined in order, so devices "a" and "b" give "a|b". A
    // null challenge gives an empty key.
    val challengeKey = challenge?.devices?.joinToString("|") { it.qrPayload }.orEmpty()
    // Scan progress, scanner visibility and notice reset whenever the peer or its device set changes.
    val scanState: MutableState<PeerVerificationScanState> = remember(challenge?.peerAccountId, challengeKey) {
        mutableStateOf(PeerVerificationScanState.from(challenge))
    }
    val scannerVisible: MutableState<Boolean> = remember(challenge?.peerAccountId, challengeKey) { mutableStateOf(false) }
    val scanNotice: MutableState<String?> = remember(challenge?.peerAccountId, challengeKey) { mutableStateOf<String?>(null) }
    // Read once on first composition and never re-checked here, so later changes only arrive
    // through the launcher result.
    val cameraGranted: MutableState<Boolean> = remember {
        mutableStateOf(context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    // A grant opens the scanner straight away. A denial keeps it closed and explains why.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraGranted.value = granted
        scannerVisible.value = granted
        if (!granted) {
            scanNotice.value = "Camera permission is required to scan the contact QR code."
        }
    }
    // This also runs after the first composition. The device-set key alone hides the scanner and
    // clears the notice, even when the peer id is unchanged.
    LaunchedEffect(challengeKey) {
        scannerVisible.value = false
        scanNotice.value = null
    }
    Scaffold(
        topBar = {
            RavenScreenHeader(
                eyebrow = "VERIFY IDENTITY",
                title = peerDisplayName,
                modifier = Modifier.statusBarsPadding(),
                navigation = { IconButton(onClick = onBack) { backIcon() } },
                actions = {
                    IconButton(onClick = onRefresh, enabled = !loading && !busy) { refreshIcon() }
                },
            )
        },
        containerColor = RavenColors.background,
    ) { padding ->
        PeerVerificationContent(verificationState, errorCode, loading, challenge, onRefresh, scanState, scannerVisible, scanNotice, busy, cameraPermissionLauncher, onConfirm, cameraGranted, padding)
    }
}
