package com.taltavex.feature.securitycenter

import android.os.Handler
import android.os.Looper
import android.view.ViewOutlineProvider
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText
import java.util.concurrent.Executors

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
    val previewView = remember(context) {
        PreviewView(context).apply {
            outlineProvider = ViewOutlineProvider.BOUNDS
            clipToOutline = true
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    // The analyzer is built once per effect run, so it reads the latest callbacks through these
    // holders instead of restarting the camera when a lambda changes.
    val currentOnDecoded = rememberUpdatedState(onDecoded)
    val currentAcceptsPayload = rememberUpdatedState(acceptsPayload)
    // Keyed on the lifecycle owner, so the retry count and overlay flags reset when the owner
    // changes.
    val cameraStartAttempt = remember(lifecycleOwner) { mutableStateOf(0) }
    val cameraUnavailable = remember(lifecycleOwner) { mutableStateOf(false) }
    val cameraStarting = remember(lifecycleOwner) { mutableStateOf(true) }

    // Incrementing cameraStartAttempt re-keys this effect, so a retry disposes the old scanner,
    // executor and binding and builds fresh ones.
    DisposableEffect(lifecycleOwner, previewView, cameraStartAttempt.value) {
        val scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build(),
        )
        val decodeExecutor = Executors.newSingleThreadExecutor()
        val providerFuture = ProcessCameraProvider.getInstance(context)
        // Frames that arrive while a decode is running are dropped, so decoding never falls behind
        // the preview.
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
                        // Any analyzed frame, decoded or not, means frames are flowing, so the
                        // spinner is cleared.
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
        // Set only once the future completes. If disposed earlier, there is nothing to unbind.
        var providerHolder: ProcessCameraProvider? = null

        val mainHandler = Handler(Looper.getMainLooper())

        // Does nothing if a frame has already cleared cameraStarting. It flags the camera
        // unavailable only while startup is still pending.
        val failTimeout = Runnable {
            if (cameraStarting.value) {
                cameraStarting.value = false
                cameraUnavailable.value = true
            }
        }
        mainHandler.postDelayed(failTimeout, PEER_VERIFY_CAMERA_BIND_TIMEOUT_MS)

        providerFuture.addListener(
            {
                // Catches any exception from get() or bindToLifecycle, and shows the unavailable
                // overlay instead of crashing.
                runCatching {
                    val provider = providerFuture.get()
                    providerHolder = provider
                    // Releases use cases left bound by an earlier run before binding this run's
                    // preview and analysis.
                    provider.unbindAll()
                    provider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) },
                        analysis,
                    )
                    // Binding succeeded, but the spinner stays until the first frame reaches the
                    // analyzer.
                    mainHandler.removeCallbacks(failTimeout)
                }.onFailure {
                    // Cancelled here so the timeout cannot fire again after the failure is already
                    // shown.
                    mainHandler.removeCallbacks(failTimeout)
                    cameraStarting.value = false
                    cameraUnavailable.value = true
                }
            },
            mainExecutor,
        )

        onDispose {
            mainHandler.removeCallbacks(failTimeout)
            // Guarded so a failing unbind still lets the scanner and executor be released.
            runCatching { providerHolder?.unbindAll() }
            scanner.close()
            decodeExecutor.shutdown()
        }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // The factory returns the remembered view, so the same surface is kept across camera
        // rebinds.
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize(),
        )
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
                    OutlinedButton(
                        onClick = {
                            cameraUnavailable.value = false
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
