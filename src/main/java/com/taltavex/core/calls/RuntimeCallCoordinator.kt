package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RuntimeCallCoordinator(
    private val localAddress: MessagingDeviceAddress,
    private val directoryLookup: CallDirectoryLookup,
    private val trustGate: CallSetupTrustGate,
    private val turnCredentialSource: TurnCredentialSource,
    private val webRtcController: CallWebRtcController,
    private val mediaE2eeController: CallMediaE2eeController,
    internal val signalingProtector: CallSignalingProtector,
    private val signalSender: CallSignalSender,
    private val terminalDispositions: CallTerminalDispositionStore,
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    private val callIdFactory: () -> CallId = { CallId(secureCallRandomToken()) },
    private val signalIdFactory: () -> CallSignalId = { CallSignalId(secureCallRandomToken()) },
    private val stateObserver: CallStateObserver? = null,
    private val incomingAllowed: (String) -> Boolean = { true },
    private val selectedRemoteDevice: MessagingDeviceAddress? = null,
    private val callAdmissionCurrent: () -> Boolean = { true }
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    // Terminal dispositions must be scoped to this same local address; a mismatch makes
    // construction fail with IllegalArgumentException.
    init {
        require(
            terminalDispositions.localAddress == localAddress
        ) { "Call terminal local scope mismatch" }
    }

    // If the admission check throws, admission counts as not current.
    private fun admissionCurrent(): Boolean = try {
        callAdmissionCurrent()
    } catch (_: Throwable) {
        false
    }

    internal val mutex = Mutex()
    internal var state = CallState()
        set(value) {
            // The field is stored before the observer runs, so a throwing observer cannot undo the
            // change; only Exception is swallowed.
            field = value
            try {
                stateObserver?.onStateChanged(value)
            } catch (_: Exception) {
                // Observer failures are ignored.
            }
        }
    private var incomingPeerDevice: RecipientDeviceKeyBundle? = null
    private var activeTurnLease: TurnCredentialLease? = null
    private var outgoingPeerDevices: List<RecipientDeviceKeyBundle> = emptyList()
    private var outgoingOutboundSequence: CallSequenceCounter? = null
    private var incomingOutboundSequence: CallSequenceCounter? = null
    private var outgoingIceAffinity: CallIcePeerAffinity? = null
    private var incomingIceAffinity: CallIcePeerAffinity? = null
    private var incomingPeerBinding: CallPeerDeviceSetBinding? = null
    private var outgoingPeerBinding: CallPeerDeviceSetBinding? = null
    private var outgoingAdmittedTrustLevel: CallPeerTrustLevel? = null
    private var incomingAdmittedTrustLevel: CallPeerTrustLevel? = null
    private var incomingRingingPending = false
    private var incomingRingingSent = false
    private val pendingRemoteIce = PendingRemoteIceBuffer()
    private var lifecycleToken: Any = Any()
    private var pendingTerminalCommit: PendingTerminalCommit? = null
    internal var preparation: PreparationTicket? = null
    private var preparationClosed = false

    override suspend fun terminalControlBinding(): CallTerminalControlBinding? {
        return mutex.withLock {
            // A pending terminal commit of the current lifecycle binds only its sender.
            pendingTerminalCommit?.takeIf {
                // Tokens are compared by identity, so a commit left over from an earlier lifecycle
                // never matches, even when the call ID is the same.
                it.token === lifecycleToken &&
                    state.callId == it.callId &&
                    state.phase == CallPhase.TERMINATED
            }?.let { terminal ->
                return CallTerminalControlBinding(
                    terminal.callId,
                    setOf(terminal.sender),
                    true,
                    terminal.token
                )
            }
            val callId = state.callId ?: return null
            // With no pending terminal commit, an idle or terminated call has no binding.
            if (state.phase == CallPhase.IDLE || state.phase == CallPhase.TERMINATED) return null
            val affinity = activeIceAffinity() ?: return null
            val recipients = affinity.localRecipients() ?: return null
            // Unlike the pending-commit branch, this binding covers all local ICE recipients, and
            // duplicate addresses collapse in the set.
            CallTerminalControlBinding(
                callId,
                recipients.map { it.address }.toSet(),
                false,
                lifecycleToken
            )
        }
    }

}
