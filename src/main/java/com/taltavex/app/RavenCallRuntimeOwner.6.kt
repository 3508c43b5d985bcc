package com.taltavex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.CallMediaPresentation
import com.taltavex.core.calls.CallMediaPriorityGate
import com.taltavex.core.calls.CallPhase
import com.taltavex.core.calls.ConferencePlatformMediaBindings
import com.taltavex.core.calls.LiveWebRtcCallRuntimeAssembly
import com.taltavex.core.calls.ProcessCallMediaPriority
import com.taltavex.core.network.BackendAuthorizationSession
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class RavenCallRuntimeOwner(
    private val appContext: Context,
    private val engine: LiveWebRtcCallRuntimeAssembly,
    private val authorization: BackendAuthorizationSession
) {

    private val closed = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failed launch, such as the onEnded cleanup, from cancelling the
     * whole scope.
     */
    private val ownerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val platformLifecycleMutex = Mutex()
    @Volatile private var platformSession: RavenCallPlatformSession? = null
    @Volatile private var platformMediaBindings: ConferencePlatformMediaBindings? = null
    private var platformMediaLease: CallMediaPresentation.PlatformLease? = null
    private var activeMediaPriority: CallMediaPriorityGate.CallLease? = null
    private var platformIsCurrent: (suspend () -> Boolean)? = null

    private val conferenceOwner: RavenConferenceOwner? = RavenConferenceOwner(
        appContext = appContext,
        ownerScope = ownerScope,
        closed = closed,
        authorization = authorization,
        engine = engine,
        preparePlatform = { mode -> prepareConferencePlatform(mode) },
        closePlatform = { closePlatform() }
    )

    /**
     * Prepares the conference call platform while holding the platform lock. Once the media
     * priority is held, any failure closes the platform again before it is rethrown.
     */
    internal suspend fun prepareConferencePlatform(
        mode: CallMediaMode
    ): ConferencePlatformMediaBindings = platformLifecycleMutex.withLock {
        // These checks run before any lease or priority is taken, so throwing here needs no
        // cleanup.
        if (closed.get() || authorization.isAuthRequired()) {
            throw IllegalStateException("CALL_RUNTIME_CLOSED")
        }
        if (ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            throw IllegalStateException("CALL_MICROPHONE_PERMISSION_REQUIRED")
        }
        // The camera is only required for AUDIO_VIDEO; audio-only calls need just the microphone.
        if (mode == CallMediaMode.AUDIO_VIDEO && ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            throw IllegalStateException("CALL_CAMERA_PERMISSION_REQUIRED")
        }
        // Any earlier platform is closed before a new lease is bound, so lease and priority are
        // never held twice.
        closePlatform()
        val lease = checkNotNull(engine.mediaPresentation).bindPlatform()
        val bindings = ConferencePlatformMediaBindings(lease)
        platformMediaLease = lease
        platformMediaBindings = bindings
        val priorityGate = ProcessCallMediaPriority.gate
        activeMediaPriority = priorityGate.acquireCall(bindings)
        try {
            platformSession = RavenCallPlatformSession.start(
                context = appContext,
                mode = mode,
                toggles = { enabled -> bindings.toggles(enabled) },
                onEnded = {
                    ownerScope.launch {
                        closePlatform()
                        conferenceOwner?.handleAmbientEnded()
                    }
                }
            )
            // Checked again once the session has started: if the owner closed, sign-in is
            // required, or the conference is no longer in progress, the error falls into the catch
            // below, which tears the new platform down.
            if (
                closed.get() ||
                authorization.isAuthRequired() ||
                conferenceOwner?.inProgress != true
            ) error("CONFERENCE_PLATFORM_STALE")
            platformIsCurrent = { conferenceOwner?.inProgress == true }
            platformSession?.updateProgress(CallPhase.NEGOTIATING)
        } catch (failure: Throwable) {
            try {
                // NonCancellable lets the close still run when the failure is itself a
                // cancellation of this coroutine.
                withContext(NonCancellable) {
                    closePlatform()
                }
            } catch (closeFailure: Throwable) {
                // The original failure is the one rethrown; a failure while closing is only
                // attached to it.
                failure.addSuppressed(closeFailure)
            }
            throw failure
        }
        bindings
    }

}
