/*
 * Holds what one call runtime needs: a coroutine scope, a closed flag, a lock, and slots for the
 * platform session, media bindings, media leases and a currency check. It builds a conference
 * owner that shares the same scope and closed flag. That owner gets two callbacks into this class,
 * one taking a media mode and one with no arguments, to request platform preparation and closing.
 */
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

    /**
     * Passed to the conference owner, so both objects read and write one closed state across
     * threads.
     */
    private val closed = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Main.immediate
     * runs work at once when already on the main thread.
     */
    private val ownerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Waiters on this lock suspend rather than block the main thread.
     */
    private val platformLifecycleMutex = Mutex()
    /**
     * Volatile so a thread reading it sees the latest session or null.
     */
    @Volatile private var platformSession: RavenCallPlatformSession? = null
    @Volatile private var platformMediaBindings: ConferencePlatformMediaBindings? = null
    private var platformMediaLease: CallMediaPresentation.PlatformLease? = null
    private var activeMediaPriority: CallMediaPriorityGate.CallLease? = null
    private var platformIsCurrent: (suspend () -> Boolean)? = null

    /**
     * Declared after the fields above, so they are already set when it is built.
     */
    private val conferenceOwner: RavenConferenceOwner? = RavenConferenceOwner(
        appContext = appContext,
        ownerScope = ownerScope,
        closed = closed,
        authorization = authorization,
        engine = engine,
        preparePlatform = { mode -> prepareConferencePlatform(mode) },
        closePlatform = { closePlatform() }
    )


}
