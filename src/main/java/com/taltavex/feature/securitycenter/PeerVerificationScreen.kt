/*
 * Shows a screen for verifying a contact's devices. It displays each expected device's QR code and
 * safety number, lets the user scan the peer's codes with the camera, and hands the scanned
 * payloads to onConfirm once the scan state reports every device matched. Scan progress is a
 * PeerVerificationScanState held in Compose state, and each decoded QR is turned into a Matched,
 * AlreadyMatched or Rejected result that updates that state and a one-line notice.
 * OnDeviceQrScanner binds a CameraX preview and an ML Kit analyzer inside a DisposableEffect with
 * a bind timeout. A second scanner path (startScanning and its helpers) also holds an auxiliary
 * lease from the call media priority gate and releases it once, waiting for the camera to report
 * CLOSED before acknowledging. ZXing renders the QR bitmaps.
 */
package com.taltavex.feature.securitycenter

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.os.Handler
import android.os.Looper
import android.view.ViewOutlineProvider
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.taltavex.core.calls.CallMediaPriorityGate
import com.taltavex.core.calls.ProcessCallMediaPriority
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.RavenIcons
import com.taltavex.core.designsystem.RavenScreenHeader
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.messaging.ChatVerificationState
import com.taltavex.core.messaging.PeerDeviceVerificationChallenge
import com.taltavex.core.messaging.PeerVerificationChallenge
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Stateful entry point. It owns the scan progress, scanner visibility, notice text and
 * camera-permission flag, and wires the permission launcher. It passes all of them with the
 * callbacks to PeerVerificationContent, and the header carries the back and refresh actions. The
 * other overload below takes a form state instead and keeps its state as local delegated
 * variables.
 */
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
    // Builds a key from every device's QR payload joined with "|", so any change to the device
    // list or its payloads resets the keyed states below. For devices with payloads A and B the
    // key is "A|B". With no challenge, or a challenge with no devices, the key is the empty
    // string.
    val challengeKey = challenge?.devices?.joinToString("|") { it.qrPayload }.orEmpty()
    // Scan progress, scanner visibility and notice reset whenever the peer or its device set changes.
    val scanState: MutableState<PeerVerificationScanState> = remember(challenge?.peerAccountId, challengeKey) {
        // The initial value comes from PeerVerificationScanState.from for the current challenge,
        // which may be null. Because the state is remembered rather than saved, scan progress is
        // rebuilt from the challenge after recreation.
        mutableStateOf(PeerVerificationScanState.from(challenge))
    }
    val scannerVisible: MutableState<Boolean> = remember(challenge?.peerAccountId, challengeKey) { mutableStateOf(false) }
    val scanNotice: MutableState<String?> = remember(challenge?.peerAccountId, challengeKey) { mutableStateOf<String?>(null) }
    // The permission is read once on first composition and is not keyed on the challenge, so it
    // survives device-set changes. After that, only the launcher result below updates it.
    val cameraGranted: MutableState<Boolean> = remember {
        mutableStateOf(context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    // A grant opens the scanner straight away. A denial leaves it closed and sets a notice that
    // does not start with "Device", so PeerVerificationContent shows it in the warning colour.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraGranted.value = granted
        scannerVisible.value = granted
        if (!granted) {
            scanNotice.value = "Camera permission is required to scan the contact QR code."
        }
    }
    // Runs on first composition and on every change of the payload key. It closes the scanner and
    // clears the notice, so a camera opened for an old device set does not stay open for a new
    // one.
    LaunchedEffect(challengeKey) {
        scannerVisible.value = false
        scanNotice.value = null
    }
    // The body receives the scaffold's inner padding, so the list starts below the header. All
    // mutable state is passed down by reference, so child sections write straight into the states
    // created above.
    Scaffold(
        topBar = {
            RavenScreenHeader(
                eyebrow = "VERIFY IDENTITY",
                title = peerDisplayName,
                modifier = Modifier.statusBarsPadding(),
                navigation = { IconButton(onClick = onBack) { backIcon() } },
                actions = { RefreshAction(onRefresh, loading, busy) },
            )
        },
        containerColor = RavenColors.background,
    ) { padding ->
        PeerVerificationContent(verificationState = verificationState, errorCode = errorCode, loading = loading, challenge = challenge, onRefresh = onRefresh, scanState = scanState, scannerVisible = scannerVisible, scanNotice = scanNotice, busy = busy, permissionLauncher = cameraPermissionLauncher, onConfirm = onConfirm, cameraGranted = cameraGranted, padding = padding)
    }
}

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
 * Lays out the verification screen. The caller owns the mutable states; this composable passes
 * the scan, scanner, notice and camera states on to the scanner and confirm sections.
 */
@Composable
internal fun PeerVerificationContent(
    verificationState: ChatVerificationState,
    errorCode: String?,
    loading: Boolean,
    challenge: PeerVerificationChallenge?,
    scanState: MutableState<PeerVerificationScanState>,
    scannerVisible: MutableState<Boolean>,
    scanNotice: MutableState<String?>,
    busy: Boolean,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    cameraGranted: MutableState<Boolean>,
    onConfirm: (List<String>) -> Unit,
    onRefresh: () -> Unit,
    padding: PaddingValues,
) {
    // Item order: the trust banner always comes first, then the error surface when errorCode is
    // set. After that comes exactly one of three things: the spinner, the unavailable card, or the
    // device cards with the scanner, notice, confirm button and warning.
    LazyColumn(
        modifier = Modifier.padding(padding).fillMaxSize().padding(horizontal = 18.dp),
        contentPadding = PaddingValues(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            TrustBanner(verificationState)
        }
        // The error code is shown in addition to the normal content, not instead of it, so a
        // failed confirm still leaves the device list and scanner usable.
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
        // Loading takes precedence over the challenge. While loading is true, the device list and
        // scanner are hidden even if a previous challenge is still present.
        if (loading) {
            item {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = RavenColors.protected, strokeWidth = 2.5.dp)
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
                    color = RavenColors.text,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // Items are keyed by deviceId, so device ids must be unique within a challenge,
            // because LazyColumn rejects duplicate keys. Reading scanState.value here makes each
            // card recompose when a scan changes its matched flag.
            items(challenge.devices, key = { it.deviceId }) { device ->
                DeviceVerificationCard(
                    device = device,
                    scanned = scanState.value.isMatched(device.deviceId),
                )
            }
            item {
                ScannerSection(
                    scanState = scanState,
                    scanNotice = scanNotice,
                    scannerVisible = scannerVisible,
                    busy = busy,
                    permissionLauncher = permissionLauncher,
                    cameraGranted = cameraGranted,
                )
            }
            // The notice colour is chosen from its text. Messages built from a scan result start
            // with "Device" and use the protected colour, for example "Device 3 matched.". The
            // rejection and permission messages use the warning colour.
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
                    scanState = scanState,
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

/**
 * Overload driven by a form state and an identity list. It builds its own challenge from
 * state.peerAccountId, state.directoryRevision and identities, and keeps scan progress, scanner
 * visibility, notice and camera permission locally. The whole scan list is handed to onConfirm as
 * plain strings.
 */
@Composable
fun PeerVerificationScreen(
    state: PeerVerificationFormState,
    identities: List<PeerDeviceVerificationChallenge>,
    isBusy: Boolean,
    onConfirm: (approvedDevicePayloadsJsonArray: List<String>) -> Unit,
    modifier: Modifier = Modifier
) {
    val listState = rememberLazyListState()
    // Scan progress is rebuilt whenever the identities list changes. listState comes from
    // rememberLazyListState and stays the same instance across recompositions, so in practice only
    // identities resets it.
    var scanState by remember(identities, listState) {
        mutableStateOf(PeerVerificationScanState.from(PeerVerificationChallenge(state.peerAccountId, state.directoryRevision, identities)))
    }
    // Scanner visibility and the notice are saveable and survive recreation, while scanState uses
    // plain remember and restarts from PeerVerificationScanState.from after recreation.
    var scannerVisible by rememberSaveable { mutableStateOf(false) }
    var scanNotice by rememberSaveable { mutableStateOf<String?>(null) }
    // Starts false without checking the granted permission, so the first button press always goes
    // through the launcher. The launcher's result then sets the flag.
    var cameraGranted by remember { mutableStateOf(false) }
    // A grant clears the notice and opens the scanner. A denial only sets the notice, so the
    // button stays visible.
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
            // The scanner replaces the button while it is open. Closing it, or any match, brings
            // the button back.
            if (scannerVisible) {
                QrScannerCard(
                    onDecoded = { rawValue ->
                        when (val result = scanState.scan(rawValue)) {
                            is PeerVerificationScanResult.Matched -> {
                                // A match stores the new state returned by scan, records which
                                // device matched and closes the scanner, so one camera session
                                // verifies one device.
                                scanState = result.state
                                scanNotice = "Device ${result.deviceId} matched."
                                scannerVisible = false
                            }

                            is PeerVerificationScanResult.AlreadyMatched -> {
                                // AlreadyMatched also adopts result.state, so the stored value
                                // follows whatever scan returned even when nothing new was
                                // matched.
                                scanState = result.state
                                scanNotice = "Device ${result.deviceId} was already matched."
                                scannerVisible = false
                            }

                            is PeerVerificationScanResult.Rejected -> {
                                // A rejected QR leaves the state unchanged and the scanner open.
                                // The next accepted frame is decoded again and may overwrite this
                                // notice.
                                scanNotice = "QR does not match the current contact/device identity set."
                            }
                        }
                    },
                    onClose = { scannerVisible = false }
                )
            } else {
                // The button is enabled only while fewer devices are scanned than expected. With 1
                // of 3 scanned it reads "SCAN CONTACT QR (1/3)" and is enabled. With 3 of 3 it is
                // disabled. With 0 expected devices it is disabled from the start, because 0 < 0
                // is false.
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
                // While busy, a spinner replaces the icon but the label stays the same. The button
                // is also disabled then, so a second confirm cannot start.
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

@Composable
private fun backIcon() {
    Icon(RavenIcons.Back, contentDescription = "Back")
}

/**
 * The open scanner, or the button that opens it. A match closes the scanner and records the
 * device; a QR outside the expected set leaves the state alone and the scanner open. Without the
 * camera permission the button asks for it first.
 */
@Composable
private fun ScannerSection(
    scanState: MutableState<PeerVerificationScanState>,
    scanNotice: MutableState<String?>,
    scannerVisible: MutableState<Boolean>,
    busy: Boolean,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    cameraGranted: MutableState<Boolean>,
) {
    if (scannerVisible.value) {
        QrScannerCard(
            onDecoded = { rawValue ->
                when (val result = scanState.value.scan(rawValue)) {
                    is PeerVerificationScanResult.Matched -> {
                        scanState.value = result.state
                        scanNotice.value = "Device ${result.deviceId} matched."
                        scannerVisible.value = false
                    }

                    is PeerVerificationScanResult.AlreadyMatched -> {
                        scanNotice.value = "Device ${result.deviceId} was already matched."
                        scannerVisible.value = false
                    }

                    is PeerVerificationScanResult.Rejected -> {
                        // The scanner stays open and the state is untouched, so the user can keep
                        // pointing the camera at the correct code.
                        scanNotice.value = "QR does not match the current contact/device identity set."
                    }
                }
            },
            onClose = { scannerVisible.value = false },
        )
    } else {
        // The state is read once so the enabled check and the label use the same snapshot.
        // Enabling depends on the counts, while the label text depends on canConfirm.
        val scan = scanState.value
        OutlinedButton(
            onClick = {
                scanNotice.value = null
                if (cameraGranted.value) {
                    scannerVisible.value = true
                } else {
                    // Without the permission, the scanner is opened later by the launcher's result
                    // callback rather than here.
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && scan.scannedDeviceCount < scan.expectedDeviceCount,
            shape = RoundedCornerShape(16.dp),
        ) {
            Icon(imageVector = Icons.Outlined.CameraAlt, contentDescription = null)
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                if (scan.canConfirm) {
                    "ALL DEVICE QR CODES MATCHED"
                } else {
                    "SCAN CONTACT QR (${scan.scannedDeviceCount}/${scan.expectedDeviceCount})"
                },
            )
        }
    }
}

/** Hands the scanned payloads to onConfirm once every expected device matched and nothing is busy. */
@Composable
private fun ConfirmSection(
    scanState: MutableState<PeerVerificationScanState>,
    busy: Boolean,
    onConfirm: (List<String>) -> Unit,
) {
    Button(
        onClick = { onConfirm(scanState.value.scannedPayloads.toList()) },
        modifier = Modifier.fillMaxWidth().height(54.dp),
        enabled = !busy && scanState.value.canConfirm,
        shape = RoundedCornerShape(17.dp),
    ) {
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            Spacer(modifier = Modifier.width(10.dp))
        } else {
            Icon(imageVector = Icons.Outlined.VerifiedUser, contentDescription = null)
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text("CONFIRM EXACT DEVICE SET")
    }
}

/**
 * Holds one banner's content. The constructor order matters, because TrustBanner destructures it
 * positionally as title, body, colour and icon.
 */
private data class TrustBannerData(
    val title: String,
    val body: String,
    val color: Color,
    val icon: ImageVector,
)

// Picks a title, body, colour and icon for the verification state and shows them in a tinted banner.
@Composable
private fun TrustBanner(state: ChatVerificationState) {
    /**
     * Because the when is used as an expression over the enum, it must be exhaustive. Adding a
     * ChatVerificationState value therefore fails compilation here until it gets a banner.
     */
    val (title, body, color, icon) = when (state) {
        ChatVerificationState.VERIFIED -> TrustBannerData(
            "VERIFIED",
            "Every device in the last committed exact active-device snapshot was verified locally.",
            RavenColors.protected,
            Icons.Outlined.VerifiedUser
        )

        ChatVerificationState.KEY_CHANGED -> TrustBannerData(
            "KEY OR DEVICE SET CHANGED",
            "Secure sending is blocked until this contact is explicitly verified again.",
            RavenColors.critical,
            Icons.Outlined.WarningAmber
        )

        ChatVerificationState.UNVERIFIED -> TrustBannerData(
            "UNVERIFIED",
            "Encryption can be active without identity verification. Verify out of band before trusting the identity.",
            RavenColors.warning,
            Icons.Outlined.Security
        )
    }
    /**
     * The background is the state's colour at 8% alpha, while the icon and title use the full
     * colour.
     */
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = color.copy(alpha = 0.08f),
        shape = RoundedCornerShape(22.dp)
    ) {
        Row(
            Modifier.padding(18.dp),
            verticalAlignment = Alignment.Top
        ) {
            Icon(
                icon,
                contentDescription = null,
                tint = color,
                modifier = Modifier.size(28.dp)
            )
            Spacer(Modifier.width(12.dp))
            Column {
                Text(title, fontWeight = FontWeight.Bold, color = color)
                Spacer(Modifier.height(3.dp))
                Text(
                    body,
                    style = MaterialTheme.typography.bodySmall,
                    color = RavenColors.muted
                )
            }
        }
    }
}

// Card showing a peer device's scan state, its QR code and its safety number.
@Composable
private fun DeviceVerificationCard(device: PeerDeviceVerificationChallenge, scanned: Boolean) {
    OutlinedCard {
        Column(
            modifier = Modifier.padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.QrCode2, contentDescription = null, tint = RavenColors.titanium)
                Spacer(Modifier.width(8.dp))
                Text("DEVICE ${device.deviceId}", fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                if (scanned) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = RavenColors.protected)
                        Spacer(Modifier.width(5.dp))
                        Text("MATCHED", color = RavenColors.protected, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                    }
                } else {
                    Text("NOT SCANNED", color = RavenColors.warning, style = MaterialTheme.typography.labelSmall)
                }
            }
            Spacer(Modifier.height(16.dp))
            // QrCode only accepts payloads starting with "ravenverify:v1:". Any other payload
            // makes createQrBitmap throw during composition, because this path has no fallback.
            QrCode(payload = device.qrPayload)
            Spacer(Modifier.height(16.dp))
            Text("SAFETY NUMBER", color = RavenColors.muted, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(6.dp))
            // formatSafetyNumber drops every non-digit and groups the rest in fives. For example
            // "12345-67890-123" becomes "12345 67890 123", and a value with no digits becomes an
            // empty string.
            Text(
                text = formatSafetyNumber(device.safetyNumber),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp,
            )
        }
    }
}

/**
 * The bitmap is encoded at 640 px and remembered per payload, so it is regenerated only when the
 * payload changes, and it is drawn at 220 dp.
 */
@Composable
private fun QrCode(payload: String) {
    val bitmap = remember(payload) { createQrBitmap(payload, 640) }
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "RAVEN verification QR",
        modifier = Modifier.size(220.dp),
    )
}

/**
 * An open scanner with a close button. It uses OnDeviceQrScanner's default filter, so only
 * payloads accepted by RavenQrPayloadDispatch.acceptsVerification reach onDecoded.
 */
@Composable
private fun QrScannerCard(
    onDecoded: (String) -> Unit,
    onClose: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = RavenColors.surface,
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("SCAN CONTACT DEVICE", fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                OutlinedButton(onClick = onClose) { Text("Close") }
            }
            Spacer(Modifier.height(10.dp))
            OnDeviceQrScanner(
                onDecoded = onDecoded,
                modifier = Modifier.fillMaxWidth().height(320.dp),
            )
        }
    }
}

/**
 * Public scanner that reuses the same camera pipeline, but filters decoded payloads with
 * RavenQrPayloadDispatch.acceptsTransfer instead of the verification filter.
 */
@Composable
fun RavenDeviceCodeScanner(
    onDecoded: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    OnDeviceQrScanner(
        onDecoded = onDecoded,
        modifier = modifier,
        acceptsPayload = RavenQrPayloadDispatch::acceptsTransfer,
    )
}

/**
 * Public renderer for a device code, with a text fallback in three languages when the bitmap
 * cannot be built.
 */
@Composable
fun RavenDeviceCode(
    payload: String,
    label: String,
    modifier: Modifier = Modifier,
) {
    // Empty or oversized payloads render nothing.
    if (payload.isEmpty() || payload.length > 4096) return
    // The length guard above already satisfies createRavenDeviceCodeBitmap's length check, and 640
    // is inside its size range. Any exception that remains, for example from the QR encoder, is
    // caught and turned into null, which shows the fallback text.
    val bitmap = remember(payload) {
        try {
            createRavenDeviceCodeBitmap(payload = payload, size = 640)
        } catch (e: Exception) {
            null
        }
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = label,
            modifier = modifier.size(240.dp),
        )
    } else {
        Text(
            ravenText(
                "Не вдалося показати код. Скористайтеся ручним введенням.",
                "Не удалось показать код. Используйте ручной ввод.",
                "The code could not be displayed. Use manual entry.",
            ),
        )
    }
}

// On-device QR scanner: a camera preview with overlays for the unavailable and starting states.
// The camera is rebound whenever the lifecycle owner, the preview view or the retry attempt changes.
@Composable
private fun OnDeviceQrScanner(
    onDecoded: (String) -> Unit,
    modifier: Modifier = Modifier,
    acceptsPayload: (String) -> Boolean = RavenQrPayloadDispatch::acceptsVerification,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // A single PreviewView is kept per context and reused across camera rebinds. It is clipped to
    // its bounds, and FILL_CENTER crops the feed to fill the box.
    val previewView = remember(context) {
        PreviewView(context).apply {
            outlineProvider = ViewOutlineProvider.BOUNDS
            clipToOutline = true
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    // The analyzer is created once per effect run. Reading the callbacks through updated state
    // means it always calls the latest lambdas without the camera having to be rebound.
    val currentOnDecoded = rememberUpdatedState(onDecoded)
    val currentAcceptsPayload = rememberUpdatedState(acceptsPayload)
    // These flags are keyed on the lifecycle owner, so a new owner starts fresh.
    // cameraStartAttempt is also an effect key: incrementing it disposes the current camera
    // session and runs the effect again.
    val cameraStartAttempt = remember(lifecycleOwner) { mutableStateOf(0) }
    val cameraUnavailable = remember(lifecycleOwner) { mutableStateOf(false) }
    // Starts true, so the spinner shows until a frame is analyzed or the start fails.
    val cameraStarting = remember(lifecycleOwner) { mutableStateOf(true) }

    // Each run creates its own scanner, executor, analysis use case and timeout, and the onDispose
    // block tears them down. A retry therefore never reuses objects from a failed attempt.
    DisposableEffect(lifecycleOwner, previewView, cameraStartAttempt.value) {
        val scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build(),
        )
        // A single thread analyzes frames one at a time, off the main thread.
        val decodeExecutor = Executors.newSingleThreadExecutor()
        val providerFuture = ProcessCameraProvider.getInstance(context)
        // KEEP_ONLY_LATEST drops frames that arrive while one is still being decoded, so decoding
        // never builds a backlog.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(
            decodeExecutor,
            QrBarcodeAnalyzer(
                scanner = scanner,
                acceptsPayload = { payload -> currentAcceptsPayload.value(payload) },
                onDecoded = { payload ->
                    ContextCompat.getMainExecutor(context).execute {
                        currentOnDecoded.value(payload)
                        // Any analyzed frame clears the spinner, whether or not it held an
                        // accepted code. The failure callback below does the same.
                        cameraStarting.value = false
                    }
                },
                onDecodeFailure = { _ ->
                    ContextCompat.getMainExecutor(context).execute {
                        cameraStarting.value = false
                    }
                },
            ),
        )
        val mainExecutor = ContextCompat.getMainExecutor(context)
        // Set once the provider resolves, so onDispose can unbind. It stays null when disposal
        // happens before the provider is ready.
        var providerHolder: ProcessCameraProvider? = null
        // Set when the effect is disposed, so a late provider result binds nothing.
        var disposed = false

        // The timeout is posted on the main looper so it runs on the same thread that writes the
        // UI flags.
        val mainHandler = Handler(Looper.getMainLooper())

        // Fires only if cameraStarting is still true. It then replaces the spinner with the
        // unavailable overlay and the retry button.
        val failTimeout = Runnable {
            if (cameraStarting.value) {
                cameraStarting.value = false
                cameraUnavailable.value = true
            }
        }
        // The timeout is cancelled as soon as binding succeeds or fails. In effect it covers only
        // a provider future that has not resolved within 8000 ms.
        mainHandler.postDelayed(failTimeout, PEER_VERIFY_CAMERA_BIND_TIMEOUT_MS)

        // The listener runs on the main executor, because binding to a lifecycle owner and writing
        // the UI flags both happen there.
        providerFuture.addListener(
            {
                // If the effect was disposed before the provider resolved, nothing is bound, so a
                // closed screen does not reopen the camera.
                if (disposed) return@addListener
                runCatching {
                    val provider = providerFuture.get()
                    providerHolder = provider
                    // Unbinds every use case on the process-wide provider, including any left from
                    // an earlier attempt, before binding the preview and analysis to the back
                    // camera.
                    provider.unbindAll()
                    provider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) },
                        analysis,
                    )
                    mainHandler.removeCallbacks(failTimeout)
                }.onFailure {
                    mainHandler.removeCallbacks(failTimeout)
                    cameraStarting.value = false
                    cameraUnavailable.value = true
                }
            },
            mainExecutor,
        )

        // Teardown order: mark the effect disposed so a pending provider result is ignored, cancel
        // the timeout, unbind, close the ML Kit client, then shut down the executor. shutdown()
        // accepts no new frames but lets one already running finish.
        onDispose {
            disposed = true
            mainHandler.removeCallbacks(failTimeout)
            runCatching { providerHolder?.unbindAll() }
            scanner.close()
            decodeExecutor.shutdown()
        }
    }

    // The preview always stays in the tree. The overlays are drawn on top of it, so a retry reuses
    // the same PreviewView.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize(),
        )
        // The unavailable overlay takes precedence over the spinner, because every failure path
        // also clears cameraStarting.
        if (cameraUnavailable.value) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = RavenColors.surface,
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        ravenText(
                            uk = "Камера недоступна",
                            ru = "Камера недоступна",
                            en = "Camera unavailable",
                        ),
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        ravenText(
                            uk = "Перевірте дозвіл камери або закрийте інший застосунок із камерою та повторіть.",
                            ru = "Проверьте разрешение камеры или закройте другое приложение с камерой и повторите.",
                            en = "Check camera permission or close another camera app, then retry.",
                        ),
                        color = RavenColors.muted,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Retry resets both flags, then increments the attempt key, which disposes the
                    // current effect and starts a new camera session.
                    OutlinedButton(
                        onClick = {
                            cameraUnavailable.value = false
                            cameraStarting.value = true
                            cameraStartAttempt.value += 1
                        },
                    ) {
                        Text("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0438")
                    }
                }
            }
        } else if (cameraStarting.value) {
            CircularProgressIndicator(color = RavenColors.protected)
        }
    }
}

// Starts the on-device QR scanner while holding an auxiliary lease from the call media gate.
// The lease is released when scanning fails, the gate preempts it, or the effect is disposed.
private fun startScanning(
    context: Context,
    previewView: PreviewView,
    unavailable: MutableState<Boolean>,
    starting: MutableState<Boolean>,
    currentAcceptsPayload: State<(String) -> Boolean>,
    currentOnDecoded: State<(String) -> Unit>,
    lifecycleOwner: LifecycleOwner,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Shared across the analyzer thread, the main thread and the gate's callback. It is true until
    // releaseScanner flips it with getAndSet, and every callback checks it before acting.
    val active = AtomicBoolean(true)
    // Each session gets its own executor, which releaseScanner shuts down.
    val analyzerExecutor = Executors.newSingleThreadExecutor()
    val scanner =
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build(),
        )
    val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
    val analysis =
        ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
    // Mutable boxes shared by the lambdas and helper functions. Values set later, such as the
    // provider, live camera state, observers and lease, are then visible to whichever path calls
    // releaseScanner.
    val provider = Ref.ObjectRef<ProcessCameraProvider?>()
    val cameraState = Ref.ObjectRef<LiveData<CameraState>?>()
    val cameraObserver = Ref.ObjectRef<Observer<CameraState>?>()
    val closeObserver = Ref.ObjectRef<Observer<CameraState>?>()
    val auxiliary = Ref.ObjectRef<CallMediaPriorityGate.AuxiliaryLease?>()
    val bindAttempted = Ref.BooleanRef()
    val unbindCompleted = Ref.BooleanRef()
    // The flags are reset before anything can fail, so the UI shows the spinner from the start of
    // each session.
    unavailable.value = false
    starting.value = true
    // The gate calls this when it takes the camera back. The release is posted to the main thread
    // and acknowledges the lease the gate passed in, which is given as explicitLease rather than
    // read from the box.
    val preemptedAuxiliary: (CallMediaPriorityGate.AuxiliaryLease) -> Unit =
        { lease ->
            context.mainExecutor.execute {
                unavailable.value = true
                starting.value = false
                releaseScanner(
                    auxiliary = auxiliary,
                    active = active,
                    cameraObserver = cameraObserver,
                    scope = scope,
                    unbindCompleted = unbindCompleted,
                    bindAttempted = bindAttempted,
                    cameraState = cameraState,
                    closeObserver = closeObserver,
                    analyzerExecutor = analyzerExecutor,
                    analysis = analysis,
                    provider = provider,
                    preview = preview,
                    scanner = scanner,
                    explicitLease = lease,
                )
            }
        }
    // A null result means the gate refused an auxiliary lease. The session then ends before any
    // camera work: the flags show unavailable, and releaseScanner only closes the scanner and
    // executor, because no bind was attempted.
    auxiliary.element = ProcessCallMediaPriority.gate.tryAcquireAuxiliary(preemptedAuxiliary)
    if (auxiliary.element == null) {
        unavailable.value = true
        starting.value = false
        releaseScanner(
            auxiliary = auxiliary,
            active = active,
            cameraObserver = cameraObserver,
            scope = scope,
            unbindCompleted = unbindCompleted,
            bindAttempted = bindAttempted,
            cameraState = cameraState,
            closeObserver = closeObserver,
            analyzerExecutor = analyzerExecutor,
            analysis = analysis,
            provider = provider,
            preview = preview,
            scanner = scanner,
        )
        return scope.onDispose {}
    }

    // Frames that arrive after release, or that carry no image, are closed immediately so CameraX
    // can deliver the next one.
    analysis.setAnalyzer(
        analyzerExecutor,
        ImageAnalysis.Analyzer { imageProxy ->
            val mediaImage = imageProxy.image
            if (!active.get() || mediaImage == null) {
                imageProxy.close()
                return@Analyzer
            }
            runCatching {
                val input =
                    InputImage.fromMediaImage(
                        mediaImage,
                        imageProxy.imageInfo.rotationDegrees,
                    )
                // The first barcode in the frame with a non-empty raw value that passes the
                // acceptance filter becomes the payload. A frame with no such code is ignored.
                scanner.process(input).addOnSuccessListener { codes ->
                    val payload =
                        codes.firstNotNullOfOrNull { code ->
                            val raw = code.rawValue
                            raw?.takeIf { it.isNotEmpty() && currentAcceptsPayload.value(it) }
                        }
                    // Active is checked again because release can happen while ML Kit is still
                    // decoding. A result that arrives late is dropped.
                    if (payload != null && active.get()) {
                        // On the main thread this delivers the payload, clears the spinner and
                        // releases the session. One accepted code ends the scan, and later results
                        // fail the active check.
                        context.mainExecutor.execute {
                            currentOnDecoded.value(payload)
                            starting.value = false
                            releaseScanner(
                                auxiliary = auxiliary,
                                active = active,
                                cameraObserver = cameraObserver,
                                scope = scope,
                                unbindCompleted = unbindCompleted,
                                bindAttempted = bindAttempted,
                                cameraState = cameraState,
                                closeObserver = closeObserver,
                                analyzerExecutor = analyzerExecutor,
                                analysis = analysis,
                                provider = provider,
                                preview = preview,
                                scanner = scanner,
                            )
                        }
                    }
                }.addOnCompleteListener {
                    // The frame is closed when the task completes, whether it succeeded or failed.
                    // CameraX with KEEP_ONLY_LATEST delivers no new frame until the current one is
                    // closed.
                    imageProxy.close()
                }
            }.onFailure {
                // A synchronous exception from building the input image or starting the decode
                // ends the whole session, not just this frame.
                imageProxy.close()
                onScannerFailed(
                    active = active,
                    unavailable = unavailable,
                    starting = starting,
                    auxiliary = auxiliary,
                    cameraObserver = cameraObserver,
                    scope = scope,
                    unbindCompleted = unbindCompleted,
                    bindAttempted = bindAttempted,
                    cameraState = cameraState,
                    closeObserver = closeObserver,
                    analyzerExecutor = analyzerExecutor,
                    analysis = analysis,
                    provider = provider,
                    preview = preview,
                    scanner = scanner,
                )
            }
        },
    )

    try {
        // getInstance can throw before the listener is attached, so the catch below also covers
        // that case.
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener(
            {
                // A session released before the provider resolved binds nothing.
                if (active.get()) {
                    runCatching {
                        val cameraProvider = future.get()
                        provider.element = cameraProvider
                        // Without a lease, error() throws into onFailure, so the camera is never
                        // bound without a permit.
                        auxiliary.element ?: error("Auxiliary media permit missing.")
                        val bound =
                            cameraProvider.bindToLifecycle(
                                lifecycleOwner,
                                CameraSelector.DEFAULT_BACK_CAMERA,
                                preview,
                                analysis,
                            )
                        // This is set only after bindToLifecycle returns. A throwing bind leaves
                        // it false, so onScannerFailed acknowledges the lease without waiting for
                        // CLOSED.
                        bindAttempted.element = true
                        // The camera's live state is stored so releaseScanner can remove this
                        // observer and later wait for CLOSED on the same LiveData.
                        val liveState = bound.cameraInfo.cameraState
                        cameraState.element = liveState
                        val observer =
                            Observer<CameraState> { state ->
                                if (state.type == CameraState.Type.OPEN) {
                                    starting.value = false
                                }
                            }
                        cameraObserver.element = observer
                        // observeForever is not tied to a lifecycle, so this observer stays
                        // attached until releaseScanner removes it.
                        liveState.observeForever(observer)
                    }.onFailure {
                        onScannerFailed(
                            active = active,
                            unavailable = unavailable,
                            starting = starting,
                            auxiliary = auxiliary,
                            cameraObserver = cameraObserver,
                            scope = scope,
                            unbindCompleted = unbindCompleted,
                            bindAttempted = bindAttempted,
                            cameraState = cameraState,
                            closeObserver = closeObserver,
                            analyzerExecutor = analyzerExecutor,
                            analysis = analysis,
                            provider = provider,
                            preview = preview,
                            scanner = scanner,
                        )
                    }
                }
            },
            context.mainExecutor,
        )
    } catch (e: Exception) {
        // Covers failures to obtain the provider future or attach the listener. The lease is
        // released the same way as for later failures.
        onScannerFailed(
            active = active,
            unavailable = unavailable,
            starting = starting,
            auxiliary = auxiliary,
            cameraObserver = cameraObserver,
            scope = scope,
            unbindCompleted = unbindCompleted,
            bindAttempted = bindAttempted,
            cameraState = cameraState,
            closeObserver = closeObserver,
            analyzerExecutor = analyzerExecutor,
            analysis = analysis,
            provider = provider,
            preview = preview,
            scanner = scanner,
        )
    }

    // Disposal always goes through releaseScanner. If a decode, failure or preemption already
    // released the session, the active flag turns this call into a no-op.
    return scope.onDispose {
        releaseScanner(
            auxiliary = auxiliary,
            active = active,
            cameraObserver = cameraObserver,
            scope = scope,
            unbindCompleted = unbindCompleted,
            bindAttempted = bindAttempted,
            cameraState = cameraState,
            closeObserver = closeObserver,
            analyzerExecutor = analyzerExecutor,
            analysis = analysis,
            provider = provider,
            preview = preview,
            scanner = scanner,
        )
    }
}

// Tears down the scanner once. If the camera was bound and unbound cleanly, the lease is
// acknowledged only after the camera reports CLOSED.
private fun releaseScanner(
    auxiliary: Ref.ObjectRef<CallMediaPriorityGate.AuxiliaryLease?>,
    active: AtomicBoolean,
    cameraObserver: Ref.ObjectRef<Observer<CameraState>?>,
    scope: DisposableEffectScope,
    unbindCompleted: Ref.BooleanRef,
    bindAttempted: Ref.BooleanRef,
    cameraState: Ref.ObjectRef<LiveData<CameraState>?>,
    closeObserver: Ref.ObjectRef<Observer<CameraState>?>,
    analyzerExecutor: ExecutorService,
    analysis: ImageAnalysis,
    provider: Ref.ObjectRef<ProcessCameraProvider?>,
    preview: Preview,
    scanner: BarcodeScanner,
    explicitLease: CallMediaPriorityGate.AuxiliaryLease? = auxiliary.element,
) {
    // getAndSet lets exactly one caller tear down. For example, a decode followed by disposal
    // releases once, on the decode.
    if (!active.getAndSet(false)) return
    // The OPEN observer is removed first, so nothing writes UI flags during teardown.
    cameraObserver.element?.let { observer ->
        runCatching { cameraState.element?.removeObserver(observer) }
    }
    // Clearing the analyzer stops new frames from reaching the executor before it is shut down.
    runCatching { analysis.clearAnalyzer() }
    // Counts as completed whenever unbind does not throw, including when no provider was ever
    // resolved, because the safe call then yields null successfully.
    unbindCompleted.element =
        runCatching { provider.element?.unbind(preview, analysis) }.isSuccess
    // Defaults to the lease held when releaseScanner was called. The preemption path passes the
    // lease it received instead.
    val lease = explicitLease
    // With no bind attempted the camera was never opened, so the lease is acknowledged at once. A
    // null lease makes this a no-op.
    if (!bindAttempted.element) {
        lease?.acknowledgeClosed()
    } else if (lease != null && unbindCompleted.element) {
        val liveCamera = cameraState.element
        if (liveCamera != null) {
            val observer = Observer<CameraState> { state ->
                if (!active.get() && unbindCompleted.element && state.type == CameraState.Type.CLOSED) {
                    lease.acknowledgeClosed()
                    closeObserver.element?.let(liveCamera::removeObserver)
                    closeObserver.element = null
                }
            }
            closeObserver.element = observer
            liveCamera.observeForever(observer)
        }
    }
    // The scanner and executor are closed after the lease handling, so a CLOSED wait does not keep
    // ML Kit resources open.
    runCatching { scanner.close() }
    analyzerExecutor.shutdown()
}

/**
 * Shows the unavailable overlay and releases the session, but only while the session is still
 * active. A late failure after a successful decode or disposal therefore changes neither the flags
 * nor the lease.
 */
private fun onScannerFailed(
    active: AtomicBoolean,
    unavailable: MutableState<Boolean>,
    starting: MutableState<Boolean>,
    auxiliary: Ref.ObjectRef<CallMediaPriorityGate.AuxiliaryLease?>,
    cameraObserver: Ref.ObjectRef<Observer<CameraState>?>,
    scope: DisposableEffectScope,
    unbindCompleted: Ref.BooleanRef,
    bindAttempted: Ref.BooleanRef,
    cameraState: Ref.ObjectRef<LiveData<CameraState>?>,
    closeObserver: Ref.ObjectRef<Observer<CameraState>?>,
    analyzerExecutor: ExecutorService,
    analysis: ImageAnalysis,
    provider: Ref.ObjectRef<ProcessCameraProvider?>,
    preview: Preview,
    scanner: BarcodeScanner,
) {
    if (!active.get()) return
    unavailable.value = true
    starting.value = false
    releaseScanner(
        auxiliary = auxiliary,
        active = active,
        cameraObserver = cameraObserver,
        scope = scope,
        unbindCompleted = unbindCompleted,
        bindAttempted = bindAttempted,
        cameraState = cameraState,
        closeObserver = closeObserver,
        analyzerExecutor = analyzerExecutor,
        analysis = analysis,
        provider = provider,
        preview = preview,
        scanner = scanner,
    )
}

/**
 * Per-frame analysis for a session that must still hold a current lease. Frames are skipped while
 * the lease is missing or no longer current, and results are handled on the main executor. The
 * first accepted QR payload goes to onDecoded without ending the session, and an ML Kit failure
 * ends it.
 */
private fun analyzeFrame(
    scope: DisposableEffectScope,
    active: AtomicBoolean,
    imageProxy: ImageProxy,
    scanner: BarcodeScanner,
    context: Context,
    acceptsPayloadState: State<(String) -> Boolean>,
    onDecodedState: State<(String) -> Unit>,
    unavailableState: MutableState<Boolean>,
    startingState: MutableState<Boolean>,
    cameraObserver: Ref.ObjectRef<Observer<CameraState>?>,
    cameraState: Ref.ObjectRef<LiveData<CameraState>?>,
    unbindCompleted: Ref.BooleanRef,
    bindAttempted: Ref.BooleanRef,
    analyzerExecutor: ExecutorService,
    analysis: ImageAnalysis,
    cameraProvider: Ref.ObjectRef<ProcessCameraProvider?>,
    preview: Preview,
    auxiliary: Ref.ObjectRef<CallMediaPriorityGate.AuxiliaryLease?>,
    closeObserver: Ref.ObjectRef<Observer<CameraState>?>,
) {
    // Each frame is closed exactly once, whichever path finishes first.
    val frameClosed = AtomicBoolean(false)
    val lease = auxiliary.element
    // Frames are dropped, not decoded, once the session is inactive or the gate has moved the
    // lease on.
    if (!active.get() || lease == null || !lease.isCurrent()) {
            frameClosed.closeFrame(scope, imageProxy)
            return
        }
        try {
            val media = imageProxy.image
            if (media == null) {
                frameClosed.closeFrame(scope, imageProxy)
                return
            }
            val input = InputImage.fromMediaImage(media, imageProxy.imageInfo.rotationDegrees)
            scanner.process(input)
                .addOnSuccessListener(context.mainExecutor) { barcodes ->
                    val current = auxiliary.element
                    // The lease is checked again on the result, because the gate can preempt it
                    // while ML Kit is decoding.
                    if (!active.get() || current == null || !current.isCurrent()) return@addOnSuccessListener
                    // Only QR-format codes with a raw value are offered to
                    // RavenQrPayloadDispatch.firstAccepted. onDecoded runs only when it returns a
                    // payload.
                    barcodes.asSequence()
                        .filter { it.format == Barcode.FORMAT_QR_CODE }
                        .mapNotNull { it.rawValue }
                        .let { RavenQrPayloadDispatch.firstAccepted(it, acceptsPayloadState.value) }
                        ?.let(onDecodedState.value)
                }
                .addOnFailureListener(context.mainExecutor) {
                    onScannerFailed(
                        active,
                        unavailableState,
                        startingState,
                        auxiliary,
                        cameraObserver,
                        scope,
                        unbindCompleted,
                        bindAttempted,
                        cameraState,
                        closeObserver,
                        analyzerExecutor,
                        analysis,
                        cameraProvider,
                        preview,
                        scanner,
                    )
                }
                .addOnCompleteListener(context.mainExecutor) { frameClosed.closeFrame(scope, imageProxy) }
        } catch (_: Exception) {
            // The frame is closed on the analyzer thread right away, and the failure is posted to
            // the main thread where the UI flags are written.
            frameClosed.closeFrame(scope, imageProxy)
            context.mainExecutor.execute {
                onScannerFailed(
                    active,
                    unavailableState,
                    startingState,
                    auxiliary,
                    cameraObserver,
                    scope,
                    unbindCompleted,
                    bindAttempted,
                    cameraState,
                    closeObserver,
                    analyzerExecutor,
                    analysis,
                    cameraProvider,
                    preview,
                    scanner,
                )
            }
        }
}

/**
 * compareAndSet lets only the first caller close the frame, so the immediate path and the
 * completion listener never close it twice. Errors from close are swallowed.
 */
private fun AtomicBoolean.closeFrame(scope: DisposableEffectScope, frame: ImageProxy) {
    if (compareAndSet(false, true)) {
            runCatching { frame.close() }
    }
}

/**
 * Binds the back camera for a lease-holding session. It fails the session when the device has no
 * back camera, when no lease is held, when bindIfCurrent returns null, or on any exception. On
 * success it routes every camera state change to onCameraState.
 */
private fun bindCamera(
    scope: DisposableEffectScope,
    active: AtomicBoolean,
    providerTask: ListenableFuture<ProcessCameraProvider>,
    cameraProvider: Ref.ObjectRef<ProcessCameraProvider?>,
    auxiliary: Ref.ObjectRef<CallMediaPriorityGate.AuxiliaryLease?>,
    lifecycleOwner: LifecycleOwner,
    cameraState: Ref.ObjectRef<LiveData<CameraState>?>,
    cameraObserver: Ref.ObjectRef<Observer<CameraState>?>,
    bindAttempted: Ref.BooleanRef,
    preview: Preview,
    analysis: ImageAnalysis,
    startingState: MutableState<Boolean>,
    unavailableState: MutableState<Boolean>,
    unbindCompleted: Ref.BooleanRef,
    closeObserver: Ref.ObjectRef<Observer<CameraState>?>,
    analyzerExecutor: ExecutorService,
    scanner: BarcodeScanner,
) {
    if (!active.get()) return
        try {
            val provider = providerTask.get()
            cameraProvider.element = provider
            // A missing back camera is reported as unavailable instead of letting bindToLifecycle
            // throw.
            val hasRequestedCamera = provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
            if (!hasRequestedCamera) {
                onScannerFailed(
                    active,
                    unavailableState,
                    startingState,
                    auxiliary,
                    cameraObserver,
                    scope,
                    unbindCompleted,
                    bindAttempted,
                    cameraState,
                    closeObserver,
                    analyzerExecutor,
                    analysis,
                    cameraProvider,
                    preview,
                    scanner,
                )
                return
            }
            val owner = auxiliary.element ?: run {
                onScannerFailed(
                    active,
                    unavailableState,
                    startingState,
                    auxiliary,
                    cameraObserver,
                    scope,
                    unbindCompleted,
                    bindAttempted,
                    cameraState,
                    closeObserver,
                    analyzerExecutor,
                    analysis,
                    cameraProvider,
                    preview,
                    scanner,
                )
                return
            }
            // bindAttempted is set inside the block, before bindToLifecycle is called, so
            // releaseScanner treats the camera as possibly opened whenever the gate ran the block.
            val camera = owner.bindIfCurrent {
                bindAttempted.element = true
                provider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    analysis,
                )
            } ?: run {
                onScannerFailed(
                    active,
                    unavailableState,
                    startingState,
                    auxiliary,
                    cameraObserver,
                    scope,
                    unbindCompleted,
                    bindAttempted,
                    cameraState,
                    closeObserver,
                    analyzerExecutor,
                    analysis,
                    cameraProvider,
                    preview,
                    scanner,
                )
                return
            }
            val liveState = camera.cameraInfo.cameraState
            cameraState.element = liveState
            val observer = Observer<CameraState> { state ->
                onCameraState(
                    scope,
                    active,
                    unavailableState,
                    startingState,
                    cameraObserver,
                    cameraState,
                    unbindCompleted,
                    bindAttempted,
                    analyzerExecutor,
                    analysis,
                    cameraProvider,
                    preview,
                    auxiliary,
                    closeObserver,
                    scanner,
                    state,
                )
            }
            cameraObserver.element = observer
            // This observer is tied to the lifecycle owner, so it is dropped when the owner is
            // destroyed. releaseScanner removes it earlier through cameraObserver.
            liveState.observe(lifecycleOwner, observer)
        } catch (_: Exception) {
            onScannerFailed(
                active,
                unavailableState,
                startingState,
                auxiliary,
                cameraObserver,
                scope,
                unbindCompleted,
                bindAttempted,
                cameraState,
                closeObserver,
                analyzerExecutor,
                analysis,
                cameraProvider,
                preview,
                scanner,
            )
        }
}

/**
 * Any reported camera error, whatever its type, ends the session through onScannerFailed. OPEN
 * clears the spinner, and every other state is ignored. Nothing happens once the session is
 * inactive.
 */
private fun onCameraState(
    scope: DisposableEffectScope,
    active: AtomicBoolean,
    unavailableState: MutableState<Boolean>,
    startingState: MutableState<Boolean>,
    cameraObserver: Ref.ObjectRef<Observer<CameraState>?>,
    cameraState: Ref.ObjectRef<LiveData<CameraState>?>,
    unbindCompleted: Ref.BooleanRef,
    bindAttempted: Ref.BooleanRef,
    analyzerExecutor: ExecutorService,
    analysis: ImageAnalysis,
    cameraProvider: Ref.ObjectRef<ProcessCameraProvider?>,
    preview: Preview,
    auxiliary: Ref.ObjectRef<CallMediaPriorityGate.AuxiliaryLease?>,
    closeObserver: Ref.ObjectRef<Observer<CameraState>?>,
    scanner: BarcodeScanner,
    state: CameraState,
) {
    if (!active.get()) return
    when {
        state.error != null -> {
            onScannerFailed(
                active,
                unavailableState,
                startingState,
                auxiliary,
                cameraObserver,
                scope,
                unbindCompleted,
                bindAttempted,
                cameraState,
                closeObserver,
                analyzerExecutor,
                analysis,
                cameraProvider,
                preview,
                scanner,
            )
        }
        state.type == CameraState.Type.OPEN -> startingState.value = false
    }
}

/**
 * Shown when loading has finished and there is still no challenge. Its refresh button calls the
 * same onRefresh as the header.
 */
@Composable
private fun VerificationUnavailable(onRefresh: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = RavenColors.surface,
    ) {
        VerificationUnavailableContent(onRefresh)
    }
}

/**
 * Lays out the warning icon, title, explanation and refresh button in a centred column.
 */
@Composable
private fun VerificationUnavailableContent(onRefresh: () -> Unit) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Outlined.WarningAmber, contentDescription = null, tint = RavenColors.warning)
        Spacer(Modifier.height(10.dp))
        Text("Verification data unavailable", fontWeight = FontWeight.SemiBold)
        Text(
            "RAVEN could not obtain a complete active-device key set. Verification stays fail-closed.",
            color = RavenColors.muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(14.dp))
        OutlinedButton(onClick = onRefresh) { Text("Refresh") }
    }
}

/**
 * Only verification payloads carrying the "ravenverify:v1:" prefix are rendered. Anything else
 * throws IllegalArgumentException before any encoding happens.
 */
private fun createQrBitmap(payload: String, size: Int): Bitmap {
    require(payload.startsWith("ravenverify:v1:")) { "Unexpected verification QR payload" }
    return createRavenDeviceCodeBitmap(payload, size)
}

/**
 * Renders a RAVEN device verification code as a black-on-white QR bitmap
 * with a one-module margin.
 */
fun createRavenDeviceCodeBitmap(payload: String, size: Int): Bitmap {
    // Preconditions: the payload is 1 to 4096 characters long and the size is 128 to 2048 pixels.
    // Violating either throws IllegalArgumentException.
    require(payload.isNotEmpty() && payload.length <= 4096 && size in 128..2048)
    // The matrix is requested at size by size, with a one-module margin.
    val matrix = QRCodeWriter().encode(
        payload,
        BarcodeFormat.QR_CODE,
        size,
        size,
        mapOf(EncodeHintType.MARGIN to 1)
    )
    // Pixels are filled row by row. At size 640, index 1281 maps to x = 1281 % 640 = 1 and y =
    // 1281 / 640 = 2. A set module becomes black and an unset one white.
    val pixels = IntArray(size * size) { index ->
        val x = index % size
        val y = index / size
        if (matrix[x, y]) AndroidColor.BLACK else AndroidColor.WHITE
    }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

// Keeps only the digits and groups them in blocks of five.
private fun formatSafetyNumber(value: String): String =
    value.filter { it.isDigit() }.chunked(5).joinToString(" ")

/**
 * Maps known server codes to explanations. Any other code is shown inside a generic message, so
 * code "E42" reads "Verification remains untrusted (E42). Refresh the device set and try again."
 */
private fun verificationErrorText(code: String): String = when (code) {
    "VERIFICATION_NOT_AVAILABLE" ->
        "Authenticated secure transport is not ready, so contact verification is unavailable."
    "REVERIFICATION_REQUIRED" ->
        "This contact changed key or device state. Fresh out-of-band verification is required."
    "NO_ACTIVE_PEER_DEVICES" ->
        "The contact currently has no active device that can be verified."
    "VERIFICATION_EVIDENCE_MISMATCH" ->
        "The scanned QR does not match the freshly fetched device identity set. Nothing was trusted."
    "VERIFICATION_EVIDENCE_COUNT_MISMATCH" ->
        "Every active contact device must be scanned before verification can be committed."
    else -> "Verification remains untrusted ($code). Refresh the device set and try again."
}

// How long the scanner may take to bind the camera before it shows the camera as unavailable.
private const val PEER_VERIFY_CAMERA_BIND_TIMEOUT_MS = 8_000L

/**
 * Decodes QR codes in camera frames with ML Kit, one frame at a time. The first code in a frame
 * that acceptsPayload takes goes to onDecoded; a frame with no accepted code, or a scanner error,
 * goes to onDecodeFailure (with the error, if any), so every analyzed frame is reported. Each
 * frame is closed once its decode finishes.
 */
private class QrBarcodeAnalyzer(
    private val scanner: BarcodeScanner,
    private val acceptsPayload: (String) -> Boolean,
    private val onDecoded: (String) -> Unit,
    private val onDecodeFailure: (Throwable?) -> Unit,
) : ImageAnalysis.Analyzer {
    /**
     * Called on the analysis executor once per frame that CameraX delivers. Every exit path both
     * closes the frame and reports exactly one outcome.
     */
    override fun analyze(image: ImageProxy) {
        val media = image.image
        // A frame without an image is closed right away and counted as a failed decode with no
        // error.
        if (media == null) {
            image.close()
            onDecodeFailure(null)
            return
        }
        try {
            // Only QR-format codes with a raw value are offered to firstAccepted. No accepted
            // payload is reported as a failure with a null error, and a decode error is passed on
            // as is.
            scanner.process(InputImage.fromMediaImage(media, image.imageInfo.rotationDegrees))
                .addOnSuccessListener { barcodes ->
                    val payload = barcodes.asSequence()
                        .filter { it.format == Barcode.FORMAT_QR_CODE }
                        .mapNotNull { it.rawValue }
                        .let { RavenQrPayloadDispatch.firstAccepted(it, acceptsPayload) }
                    if (payload != null) onDecoded(payload) else onDecodeFailure(null)
                }
                .addOnFailureListener { onDecodeFailure(it) }
                .addOnCompleteListener { image.close() }
        } catch (error: Exception) {
            // Covers exceptions thrown while building the input image or starting the decode. The
            // frame is closed before the error is reported.
            image.close()
            onDecodeFailure(error)
        }
    }
}
