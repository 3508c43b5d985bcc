package com.taltavex.feature.securitycenter

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.taltavex.core.calls.CallMediaPriorityGate
import com.taltavex.core.designsystem.RavenColors

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Analyzes one camera frame for QR codes. Every path closes the frame exactly once, and any
 * scanner error goes to onScannerFailed.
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
    // Frames that arrive after deactivation or without a current lease are dropped without
    // scanning.
    if (!active.get() || lease == null || !lease.isCurrent()) {
            frameClosed.closeFrame(scope, imageProxy)
            return
        }
        try {
            val media = imageProxy.image
            // A proxy with no backing image cannot be scanned, so it is released and skipped.
            if (media == null) {
                frameClosed.closeFrame(scope, imageProxy)
                return
            }
            val input = InputImage.fromMediaImage(media, imageProxy.imageInfo.rotationDegrees)
            scanner.process(input)
                .addOnSuccessListener(context.mainExecutor) { barcodes ->
                    val current = auxiliary.element
                    // The lease can lapse or the screen can deactivate while ML Kit is working, so
                    // this is re-checked on the main thread before any payload is handed on.
                    if (!active.get() || current == null || !current.isCurrent()) return@addOnSuccessListener
                    // Only QR codes with a non-null raw value are offered, and at most the first
                    // one that the current accept predicate takes is delivered.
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
            // Closed at once because no listener was attached to do it; the failure report is
            // posted to the main executor, where the listeners also run.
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

private fun AtomicBoolean.closeFrame(scope: DisposableEffectScope, frame: ImageProxy) {
    // Only the first caller wins the flag; a later call from another path does nothing, and any
    // exception from close is swallowed.
    if (compareAndSet(false, true)) {
            runCatching { frame.close() }
    }
}

/**
 * Binds preview and analysis to the back camera under the current lease, then observes the camera
 * state. Any missing camera, missing lease, refused bind or exception ends in onScannerFailed.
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
    // Nothing is bound once the screen has been deactivated.
    if (!active.get()) return
        try {
            val provider = providerTask.get()
            // Stored before the checks below so that every failure path can reach the provider.
            cameraProvider.element = provider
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
            // A null result from bindIfCurrent is treated as a failed bind.
            val camera = owner.bindIfCurrent {
                // Set before bindToLifecycle runs, so that if binding throws, the failure path
                // still knows a bind may have taken effect.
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
            // The observer and its LiveData are both kept in refs before observing starts, so
            // teardown can detach this exact observer.
            cameraObserver.element = observer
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
 * Drives the screen from camera state. An error wins over the state type, and OPEN clears the
 * starting flag. Other types change nothing.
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
    // Updates that arrive after deactivation are ignored.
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

@Composable
private fun VerificationUnavailable(onRefresh: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = RavenColors.surface,
    ) {
        verificationUnavailableContent(onRefresh)
    }
}
