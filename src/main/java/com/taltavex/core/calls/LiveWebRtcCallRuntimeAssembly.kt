package com.taltavex.core.calls

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Credential-access-free assembly wrapper for one live call runtime.
 *
 * Construction does not touch Keystore/EncryptedSharedPreferences, mark a durable
 * signal delivered, create peer connections, or change WebRTC state. The wrapper owns
 * only the shared serialized bridge and every watchdog so shutdown remains one
 * idempotent operation.
 */
class LiveWebRtcCallRuntimeAssembly internal constructor(
    val runtime: AutomaticMediaKeyCallRuntime,
    val durableDelivery: DurableIncomingCallSignalDeliveryCoordinator,
    private val callbackBridge: SerializedWebRtcRuntimeBridge,
    private val liveTrustWatchdog: AutoCloseable? = null,
    private val deadlineWatchdog: CallPhaseDeadlineWatchdog? = null,
    private val turnRefreshWatchdog: AutoCloseable? = null,
    private val transportRecoveryWatcher: CallTransportRecoveryWatcher? = null,
    private val platformShutdown: suspend () -> Unit = {},
    val mediaPresentation: CallMediaPresentation? = null,
    val terminalPriority: DurableCallTerminalPriorityCoordinator? = null,
    internal val signalHandler: DurableIncomingCallSignalHandler =
        DurableIncomingCallSignalHandler {
            // With no handler bound, every incoming signal is dropped as terminal.
            DurableCallSignalHandlingResult.TerminalDrop("CALL_SIGNAL_HANDLER_UNBOUND")
        },
    internal val sharedTerminalPriority: (
        (DurableIncomingCallSignalDeliveryCoordinator) ->
            DurableCallTerminalPriorityCoordinator
    )? = null,
    private val conferenceMediaProvider: suspend (CallId) -> ConferenceMediaShare? = { null }
) : AutoCloseable {
    private val shutdownMutex = Mutex()
    private var shutdownComplete = false

    /** Captures conference media for [callId] through the configured provider. */
    suspend fun captureConferenceMedia(callId: CallId): ConferenceMediaShare? =
        conferenceMediaProvider(callId)

    internal suspend fun awaitCallbacksIdleForTest() {
        callbackBridge.awaitIdle()
    }

    suspend fun shutdown() {
        shutdownMutex.withLock {
            // The mutex serializes concurrent callers; once shutdown has succeeded, later calls
            // return immediately.
            if (shutdownComplete) return
            // Watchdogs and the callback bridge close before runtime teardown begins.
            liveTrustWatchdog?.close()
            turnRefreshWatchdog?.close()
            transportRecoveryWatcher?.close()
            deadlineWatchdog?.close()
            callbackBridge.close()
            // Keeps only the first failure so platformShutdown still runs after a runtime failure;
            // any later failure is dropped.
            var firstFailure: Exception? = null
            // Runtime teardown runs to completion even if the caller is cancelled.
            withContext(NonCancellable) {
                try {
                    runtime.shutdownPreparations()
                    val current = runtime.currentState()
                    val id = current.callId
                    // Only a call still in a live phase is ended, through transportFailed; idle
                    // and terminated states need no teardown.
                    if (id != null && current.phase != CallPhase.IDLE && current.phase != CallPhase.TERMINATED) {
                        runtime.transportFailed(id)
                    }
                } catch (exception: Exception) {
                    firstFailure = exception
                }
                try {
                    platformShutdown()
                } catch (exception: Exception) {
                    if (firstFailure == null) firstFailure = exception
                }
            }
            // A failure is rethrown before the completion flag is set, so a later shutdown repeats
            // the whole sequence, including closing the watchdogs and bridge again.
            firstFailure?.let { throw it }
            shutdownComplete = true
        }
    }

    // Blocks the calling thread until shutdown finishes and rethrows its failure.
    override fun close() = runBlocking { shutdown() }
}
