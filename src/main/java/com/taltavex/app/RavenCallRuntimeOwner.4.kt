package com.taltavex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.CallMediaPresentation
import com.taltavex.core.calls.CallMediaPriorityGate
import com.taltavex.core.calls.ConferencePlatformMediaBindings
import com.taltavex.core.calls.LiveWebRtcCallRuntimeAssembly
import com.taltavex.core.calls.LoadedCallPreparation
import com.taltavex.core.calls.ProcessCallMediaPriority
import com.taltavex.core.network.BackendAuthorizationSession
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds at most one platform call session at a time, tied to the loaded preparation that started
 * it. SupervisorJob keeps one failed launch in the scope from cancelling the others.
 */
class RavenCallRuntimeOwner(
    private val context: Context,
    private val assembly: LiveWebRtcCallRuntimeAssembly,
    private val authorization: BackendAuthorizationSession
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val closed = AtomicBoolean(false)
    @Volatile
    private var platform: RavenCallPlatformSession? = null
    private var platformIsCurrent: (suspend () -> Boolean)? = null
    private var platformMediaInterruption: CallMediaPresentation.PlatformLease? = null
    @Volatile
    private var platformMediaFanout: ConferencePlatformMediaBindings? = null
    private var platformMediaPriority: CallMediaPriorityGate.CallLease? = null
    private var platformMediaPriorityOwner: LoadedCallPreparation<*>? = null

    private suspend fun preparePlatform(
        mode: CallMediaMode,
        loaded: LoadedCallPreparation<*>
    ) {
        if (authorization.isAuthRequired) throw IllegalStateException("AUTH_REQUIRED")
        if (
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            throw IllegalStateException("CALL_MICROPHONE_PERMISSION_REQUIRED")
        }
        if (
            mode == CallMediaMode.AUDIO_VIDEO &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            throw IllegalStateException("CALL_CAMERA_PERMISSION_REQUIRED")
        }
        // Any earlier session and its leases are released before a new priority lease is taken, so
        // two calls never hold the gate at once.
        closePlatform()
        platformMediaPriority = ProcessCallMediaPriority.gate.acquireCall(loaded)
        platformMediaPriorityOwner = loaded
        try {
            // Checked again after taking the lease, so being closed, losing authorization or
            // having the preparation replaced releases the lease here.
            if (
                closed.get() ||
                authorization.isAuthRequired ||
                !loaded.isCurrent()
            ) {
                closePlatform()
                return
            }
            val lease = checkNotNull(mediaPresentation).bindPlatform()
            platformMediaInterruption = lease
            val fanout = ConferencePlatformMediaBindings(lease)
            platformMediaFanout = fanout
            // The end callback closes only while this preparation is still current, so a stale
            // session ending cannot tear down a newer one.
            val starter: suspend () -> RavenCallPlatformSession = {
                RavenCallPlatformSession.start(
                    context,
                    mode,
                    { muted -> fanout.setMuted(muted) },
                    { scope.launch { if (loaded.isCurrent()) closePlatform() } }
                )
            }
            val currentCheck: suspend () -> Boolean = {
                !closed.get() && !authorization.isAuthRequired && loaded.isCurrent()
            }
            val update: suspend (RavenCallPlatformSession) -> Unit = { session -> session.close() }
            val integrated = createCurrentPlatformSession(
                starter,
                currentCheck,
                update
            )
            // Null means no session was kept, so the lease and media bindings taken above are
            // released.
            if (integrated == null) {
                closePlatform()
                return
            }
            platform = integrated
            platformIsCurrent = { loaded.isCurrent() }
            // Seeds the new session with the runtime's present phase.
            platform?.updateProgress(assembly.runtime.currentState().phase)
            // The preparation may have been replaced while the platform session started.
            if (!closed.get() && loaded.isCurrent()) return
            closePlatform()
        } catch (failure: Throwable) {
            try {
                // NonCancellable lets cleanup finish even when the failure is a cancellation. A
                // cleanup error is attached as suppressed so the original failure is the one
                // rethrown.
                withContext(NonCancellable) { closePlatform() }
            } catch (cleanup: Throwable) {
                failure.addSuppressed(cleanup)
            }
            throw failure
        }
    }
}
