package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceBundleLookupResult
import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Coordinates the runtime state of calls: cleanup of call resources after a call
 * ends, the mapping of transition results to coordinator results, and the helper
 * types used while preparing and committing a call.
 */
class RuntimeCallCoordinator(
    private val signalingProtector: CallSignalingProtector,
    private val webRtcController: CallWebRtcController,
    private val mediaE2eeController: CallMediaE2eeController,
    private val terminalDispositions: CallTerminalDispositionStore,
    private val nowEpochMillis: () -> Long,
    private val callIdFactory: () -> CallId,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {

    private var activeTurnLease: TurnCredentialLease? = null

    /** Vínculo del peer de la llamada entrante. */
    private var incomingPeerBinding: CallPeerDeviceSetBinding? = null
    private var incomingPeerDevice: RecipientDeviceKeyBundle? = null
    private var outgoingPeerBinding: CallPeerDeviceSetBinding? = null
    private var outgoingPeerDevices: List<RecipientDeviceKeyBundle> = emptyList()
    /** Nivel de confianza del peer entrante admitido. */
    private var incomingAdmittedTrustLevel: CallPeerTrustLevel? = null
    private var outgoingAdmittedTrustLevel: CallPeerTrustLevel? = null
    private var incomingOutboundSequence: CallSequenceCounter? = null
    private var outgoingOutboundSequence: CallSequenceCounter? = null
    private var incomingIceAffinity: CallIcePeerAffinity? = null
    private var outgoingIceAffinity: CallIcePeerAffinity? = null
    // Commit terminal iniciado y aún no confirmado en el almacén de disposiciones.
    private var pendingTerminalCommit: PendingTerminalCommit? = null
    private var incomingRingingSent: Boolean = false
    /** `true` mientras el `CALL_RINGING` de la llamada entrante sigue pendiente. */
    private var incomingRingingPending: Boolean = false
    /**
     * Reading state before the first setState throws UninitializedPropertyAccessException; cleanup
     * reads it.
     */
    private lateinit var state: CallState
    private val pendingRemoteIce = PendingRemoteIceBuffer() // cola de ICE remoto
    /** Token de identidad del ciclo de llamada; se renueva en cada limpieza. */
    private var lifecycleToken: Any = Any()

    /** Limpia los recursos locales al terminar una llamada y confirma su cierre terminal. */
    private suspend fun cleanupCallResources(callId: CallId) {
        // NonCancellable lets the cleanup finish even when the caller is cancelled, so resources
        // are released and the terminal commit is still attempted.
        withContext(NonCancellable) {
            val peer = incomingPeerDevice
            // A terminal commit happens only when there is an incoming peer device and the state
            // is this callId in TERMINATED; otherwise cleanup only releases resources.
            val terminalSender = peer?.address?.takeIf {
                state.callId == callId &&
                    state.phase == CallPhase.TERMINATED
            }
            // The commit is begun before the peer fields are cleared below, while the sender
            // address is still known.
            val terminalAttempt = terminalSender?.let {
                terminalDispositions.beginTerminalCommit(it, callId)
            }
            // The end reason is read before any later setState, so the pending commit keeps the
            // intended reason.
            val terminalReason = state.endReason
            preparation?.inputs?.close()
            preparation = null
            // Renueva el token del ciclo de llamada.
            lifecycleToken = Any()
            (signalingProtector as? CallWireDispatchOrder)?.retire(callId)
            if (terminalSender != null && terminalAttempt != null) {
                // Queda pendiente hasta que el commit de más abajo se confirme.
                pendingTerminalCommit = PendingTerminalCommit(
                    terminalSender, callId, terminalAttempt, lifecycleToken, terminalReason
                )
            }
            incomingRingingPending = false
            // Close failures are swallowed so the rest of the cleanup still runs; only
            // CancellationException is rethrown.
            try { mediaE2eeController.close(callId) } catch (ex: Exception) { if (ex is CancellationException) throw ex }
            try { webRtcController.close(callId) } catch (ex: Exception) { if (ex is CancellationException) throw ex }
            activeTurnLease?.close()
            activeTurnLease = null
            incomingPeerBinding = null
            incomingPeerDevice = null
            incomingAdmittedTrustLevel = null
            incomingOutboundSequence = null
            incomingRingingSent = false
            incomingIceAffinity = null
            outgoingPeerBinding = null
            outgoingPeerDevices = emptyList()
            outgoingAdmittedTrustLevel = null
            outgoingOutboundSequence = null
            outgoingIceAffinity = null
            pendingRemoteIce.clear()
            // Resources are already released here; without a sender there is nothing to commit.
            if (terminalSender == null) {
                return@withContext
            }
            try {
                // If the attempt is null, checkNotNull throws IllegalStateException, which the
                // catch below treats like a store failure.
                terminalDispositions.commitTerminal(checkNotNull(terminalAttempt))
                pendingTerminalCommit = null
            } catch (_: Exception) {
                // On failure pendingTerminalCommit stays set, and the end reason becomes
                // LOCAL_STORAGE_FAILED.
                setState(state.copy(endReason = CallEndReason.LOCAL_STORAGE_FAILED))
            }
        }
    }

    private fun missingIncomingContext(): IncomingCallLocalControlResult.Failed =
        IncomingCallLocalControlResult.Failed("CALL_INCOMING_CONTEXT_MISSING", false, state)

    /**
     * NoOp also stores its state and reports Applied; only Rejected leaves the state untouched.
     */
    private fun applyTransition(result: CallTransitionResult): CallCoordinatorEventResult = when (result) {
        is CallTransitionResult.Applied -> {
            setState(result.state)
            CallCoordinatorEventResult.Applied(state)
        }

        is CallTransitionResult.NoOp -> {
            setState(result.state)
            CallCoordinatorEventResult.Applied(state)
        }

        is CallTransitionResult.Rejected ->
            CallCoordinatorEventResult.Rejected(result.reason.name, state)
    }

    // Como [applyTransition] pero sin aplicar el estado: devuelve el estado resultante,
    // o `null` si la transición se rechaza.
    private fun applyRequired(result: CallTransitionResult): CallState? = when (result) {
        is CallTransitionResult.Applied -> result.state
        is CallTransitionResult.NoOp -> result.state
        is CallTransitionResult.Rejected -> null
    }

    private fun rejectEvent(code: String): CallCoordinatorEventResult.Rejected =
        CallCoordinatorEventResult.Rejected(code, state)

    // Los fallos del reloj o del generador de id degradan a `null`.
    private fun validNowOrNull(): Long? = try {
        // Non-positive readings count as invalid, so a clock returning 0 gives null.
        nowEpochMillis().takeIf { it > 0L }
    } catch (_: Exception) {
        null
    }

    private fun safeCallId(): CallId? = try {
        callIdFactory()
    } catch (_: Exception) {
        null
    }

    /**
     * The token ties the commit to the lifecycle cycle current when it was recorded.
     */
    private class PendingTerminalCommit(
        val sender: MessagingDeviceAddress,
        val callId: CallId,
        val attempt: CallTerminalCommitAttempt,
        val token: Any,
        val intendedReason: CallEndReason?,
    )

    /** Ticket de la preparación en curso; [cleanupCallResources] cierra sus entradas y lo limpia. */
    internal var preparation: PreparationTicket? = null

    internal enum class PreparationKind { OUTGOING, OFFER, ACCEPT, ANSWER }

    internal class PreparationTicket(
        val kind: PreparationKind,
        val snapshot: CallState,
        val callToken: Any,
        val sender: MessagingDeviceAddress? = null,
        val retiredTerminal: CallState? = null,
    ) {
        var inputs: PreparationInputs? = null
    }

    /**
     * Entradas reunidas durante la preparación. Es dueña de la credencial TURN adquirida:
     * [close] la libera salvo que ya haya sido adoptada con [adoptLease].
     */
    internal class PreparationInputs(
        val directory: RecipientDeviceBundleLookupResult,
        val turn: TurnCredentialAcquireResult?,
        val preliminaryTrust: CallSetupTrustResult?,
    ) {
        private var adopted = false

        /**
         * Synchronized with close, so a Ready lease is either handed out here or closed there,
         * never both.
         */
        @Synchronized
        fun adoptLease(): TurnCredentialLease? {
            // For a turn that is not Ready this returns null and adopted stays false.
            val lease = (turn as? TurnCredentialAcquireResult.Ready)?.lease ?: return null
            adopted = true
            return lease
        }

        @Synchronized
        fun close() {
            // After adoptLease the caller owns the lease, so close leaves it open.
            if (!adopted) (turn as? TurnCredentialAcquireResult.Ready)?.lease?.close()
        }
    }

}
