package com.taltavex.feature.securitycenter

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.taltavex.core.calls.CallMediaPriorityGate
import com.taltavex.core.calls.ProcessCallMediaPriority
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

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
    // This flips to false once teardown starts. The analyzer, the success listener and the bind
    // listener all check it.
    val active = AtomicBoolean(true)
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
    val provider = Ref.ObjectRef<ProcessCameraProvider?>()
    val cameraState = Ref.ObjectRef<LiveData<CameraState>?>()
    val cameraObserver = Ref.ObjectRef<Observer<CameraState>?>()
    val closeObserver = Ref.ObjectRef<Observer<CameraState>?>()
    val auxiliary = Ref.ObjectRef<CallMediaPriorityGate.AuxiliaryLease?>()
    val bindAttempted = Ref.BooleanRef()
    val unbindCompleted = Ref.BooleanRef()
    unavailable.value = false
    starting.value = true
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
    // A null result means the gate refused the lease. Teardown then only closes the scanner and
    // executor, and dispose has nothing left to do.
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

    analysis.setAnalyzer(
        analyzerExecutor,
        ImageAnalysis.Analyzer { imageProxy ->
            val mediaImage = imageProxy.image
            // Every frame must be closed, or KEEP_ONLY_LATEST analysis stops delivering new
            // frames.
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
                scanner.process(input).addOnSuccessListener { codes ->
                    val payload =
                        codes.firstNotNullOfOrNull { code ->
                            val raw = code.rawValue
                            // Empty raw values and payloads the current predicate rejects are
                            // skipped; the first accepted code in the frame wins.
                            raw?.takeIf { it.isNotEmpty() && currentAcceptsPayload.value(it) }
                        }
                    // Decodes that finish after teardown began are dropped. The first accepted
                    // payload then triggers teardown on the main thread.
                    if (payload != null && active.get()) {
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
                    // The frame stays open until ML Kit finishes, whether it succeeded or failed,
                    // so only one frame is processed at a time.
                    imageProxy.close()
                }
            }.onFailure {
                // A synchronous throw, for example from building the InputImage, closes the frame
                // and ends scanning as unavailable.
                imageProxy.close()
                failScanning(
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

    // getInstance can throw synchronously; that marks the scanner unavailable instead of
    // propagating.
    try {
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener(
            {
                // If teardown ran before the provider was ready, binding is skipped entirely.
                if (active.get()) {
                    runCatching {
                        val cameraProvider = future.get()
                        provider.element = cameraProvider
                        auxiliary.element ?: error("Auxiliary media permit missing.")
                        val bound =
                            cameraProvider.bindToLifecycle(
                                lifecycleOwner,
                                CameraSelector.DEFAULT_BACK_CAMERA,
                                preview,
                                analysis,
                            )
                        // This is set only after bindToLifecycle returns. A throwing bind leaves
                        // it false, so failScanning acknowledges the lease without waiting for
                        // CLOSED.
                        bindAttempted.element = true
                        val liveState = bound.cameraInfo.cameraState
                        cameraState.element = liveState
                        val observer =
                            Observer<CameraState> { state ->
                                if (state.type == CameraState.Type.OPEN) {
                                    // The starting indicator clears once the camera reports OPEN,
                                    // not when binding returns.
                                    starting.value = false
                                }
                            }
                        cameraObserver.element = observer
                        // observeForever is not tied to a lifecycle, so releaseScanner removes
                        // this observer explicitly.
                        liveState.observeForever(observer)
                    }.onFailure {
                        failScanning(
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
        failScanning(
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

    // Dispose tears down only if nothing else has already done so.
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
    // Every path (preemption, refusal, decode, failure, dispose) ends here, and getAndSet makes
    // only the first caller tear down; later calls return at once.
    if (!active.getAndSet(false)) return
    cameraObserver.element?.let { observer ->
        runCatching { cameraState.element?.removeObserver(observer) }
    }
    // Clearing the analyzer first stops new frames before the use cases are unbound.
    runCatching { analysis.clearAnalyzer() }
    unbindCompleted.element =
        runCatching { provider.element?.unbind(preview, analysis) }.isSuccess
    // The preemption path passes the lease the gate handed to its callback; the other paths use
    // the lease stored at acquisition.
    val lease = explicitLease
    // If binding was never reached, no camera can be open, so the lease is acknowledged at once.
    if (!bindAttempted.element) {
        lease?.acknowledgeClosed()
    } else if (lease != null && unbindCompleted.element) {
        val liveCamera = cameraState.element
        if (liveCamera != null) {
            val observer = Observer<CameraState> { state ->
                if (!active.get() && unbindCompleted.element && state.type == CameraState.Type.CLOSED) {
                    lease.acknowledgeClosed()
                    // The observer removes itself so the lease is acknowledged only once.
                    closeObserver.element?.let(liveCamera::removeObserver)
                    closeObserver.element = null
                }
            }
            closeObserver.element = observer
            liveCamera.observeForever(observer)
        }
    }
    runCatching { scanner.close() }
    // shutdown lets an already queued frame finish but accepts no new work.
    analyzerExecutor.shutdown()
}

private fun failScanning(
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
    // After teardown this is a no-op, so a late failure cannot mark a finished scan as
    // unavailable.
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
