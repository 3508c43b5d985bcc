/*
 * Ties one call to the foreground RavenCallService through a random token, and allows only one
 * active session per process. start builds the session, claims the single active slot, launches
 * the service with the token, and waits up to five seconds for ready to be completed with true.
 * The service looks up its session through resolve. While the session is open, speaker and
 * audio-interruption control go through the attached service. close gives up the slot, stops the
 * service and waits for stopped.
 */
package com.taltavex.app

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.CallPhase
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow

internal class RavenCallPlatformSession private constructor(
    private val context: Context,
    val video: Boolean,
    val onInterrupted: () -> Unit,
    val holdMedia: (Boolean) -> Boolean,
) {
    /**
     * Sent as EXTRA_TOKEN in the start intent, so resolve gives a service started for any other
     * session null.
     */
    val token: String = UUID.randomUUID().toString()
    /**
     * close completes this with false, so a start still waiting fails at once with
     * CALL_AUDIO_FOCUS_UNAVAILABLE instead of waiting out its timeout.
     */
    val ready: CompletableDeferred<Boolean> = CompletableDeferred()
    val stopped: CompletableDeferred<Unit> = CompletableDeferred()
    @Volatile
    var service: RavenCallService? = null
    @Volatile
    var closed: Boolean = false
        private set
    internal val audioInterruption = MutableStateFlow(CallAudioInterruption.NONE)
    /**
     * A resume counts as successful only while the session is open and an attached service reports
     * true.
     */
    private val interruptionHandle = CallAudioInterruptionHandle(audioInterruption) {
        !closed && service?.resumeAudio() == true
    }
    private val speakerLease = CallSpeakerLease(
        write = { enabled -> service?.setSpeaker(enabled) == true },
        read = { service?.speakerEnabled },
    )

    fun captureAudioInterruption(): CallAudioInterruptionHandle? =
        if (closed) null else interruptionHandle

    val speakerEnabled: Boolean
        get() = speakerLease.enabled() == true

    fun captureSpeaker(): CallSpeakerHandle? = speakerLease.capture()

    fun setSpeaker(enabled: Boolean): Boolean = speakerLease.setEnabled(enabled)

    suspend fun updateProgress(phase: CallPhase) = withContext(Dispatchers.Main.immediate) {
        if (!closed) service?.updateProgress(phase)
    }

    suspend fun close() = withContext(NonCancellable + Dispatchers.Main.immediate) {
        if (!closed) {
            speakerLease.close()
            closed = true
            ready.complete(false)
            // Only the session holding the slot stops the service, so closing a session that never
            // claimed it leaves the active call's service running.
            if (active.compareAndSet(this@RavenCallPlatformSession, null)) {
                val stopping = context.stopService(
                    Intent(context, RavenCallService::class.java),
                )
                // If no service was running and none ever attached, nothing else would complete
                // stopped, so it is completed here and the wait below returns at once.
                if (!stopping && service == null) stopped.complete(Unit)
            }
        }
        // Waits until the service reports that it has stopped.
        withTimeout(PLATFORM_STOP_TIMEOUT_MS) { stopped.await() }
    }

    companion object {
        private const val PLATFORM_STOP_TIMEOUT_MS: Long = 5_000L
        private val active = AtomicReference<RavenCallPlatformSession?>(null)

        suspend fun start(
            context: Context,
            mode: CallMediaMode,
            holdMedia: (Boolean) -> Boolean = { true },
            onInterrupted: () -> Unit,
        ): RavenCallPlatformSession = acquirePlatformResourceOn(
            context = Dispatchers.Main.immediate,
            create = {
                val session = RavenCallPlatformSession(
                    context = context.applicationContext,
                    video = mode == CallMediaMode.AUDIO_VIDEO,
                    onInterrupted = onInterrupted,
                    holdMedia = holdMedia,
                )
                if (!active.compareAndSet(null, session)) error("CALL_PLATFORM_BUSY")
                session
            },
            start = { session ->
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, RavenCallService::class.java)
                        .putExtra(EXTRA_TOKEN, session.token),
                )
                if (!withTimeout(5_000) { session.ready.await() }) {
                    error("CALL_AUDIO_FOCUS_UNAVAILABLE")
                }
            },
            close = { session -> session.close() },
        )

        /**
         * Gives null when no session is active, the active one is closed, or the token is null or
         * does not match.
         */
        fun resolve(token: String?): RavenCallPlatformSession? =
            active.get()?.takeIf { !it.closed && it.token == token }
    }
}
