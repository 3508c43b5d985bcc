package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceBundleLookupResult
import com.taltavex.core.protocol.MessagingAccountId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs at most one call at a time; every mutable field below is read and written only while
 * holding the mutex.
 */
internal class RuntimeCallCoordinator(
    private val signalJni: RavenSignalJniBridge,
    private val preKeysClient: RavenPreKeysClient,
    private val callsClient: RavenCallsClient,
    private val admission: CallAdmissionSnapshot,
    private val callIdFactory: () -> String? = { RavenRandom.nextCallDecimal()?.toString() },
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    private val mutex = Mutex()
    private val localAddress = admission.deviceAddress
    private val selectedRemoteDevice = admission.selectedRemoteDeviceAddress
    private var state: CallState = CallState.Idle
    private var lifecycleToken: Any? = null
    private var preparation: PreparationTicket? = null
    private var preparationClosed = false
    private var pendingTerminalCommit: PendingTerminalCommit? = null

    override suspend fun currentState(): CallState = mutex.withLock { state }

    suspend fun startOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): OutgoingCallStartResult = prepareStartOutgoing(peerAccountId, mediaMode).complete()

    // Only beginStartOutgoing holds the mutex. load() and prepare() run after it is released, so
    // other callers are not blocked while those steps run.
    internal suspend fun prepareStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): PreparedCallOperation<OutgoingCallStartResult> =
        beginStartOutgoing(peerAccountId, mediaMode).load().prepare()

    internal suspend fun beginStartOutgoing(
        peerAccountId: String,
        mediaMode: CallMediaMode,
    ): CallPreparation<OutgoingCallStartResult> = mutex.withLock {
        if (!admissionCurrent()) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(OutgoingCallStartResult.Rejected("CALL_ADMISSION_REVOKED", true)),
            )
        }
        if (preparationClosed) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(OutgoingCallStartResult.Rejected("CALL_RUNTIME_CLOSED", true)),
            )
        }
        // An unfinished terminal commit blocks any new call until it settles.
        if (pendingTerminalCommit != null) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(OutgoingCallStartResult.Rejected("CALL_TERMINAL_COMMIT_FAILED", false)),
            )
        }
        // A reserved preparation counts as busy even when the state is still idle, so two
        // concurrent starts cannot both get through.
        if (preparation != null || state.phase != CallPhase.IDLE) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(OutgoingCallStartResult.Rejected("CALL_ALREADY_IN_PROGRESS", false)),
            )
        }
        // Rejects a blank peer and calls to the local account itself.
        if (peerAccountId.isBlank() || peerAccountId == localAddress.accountId.value) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(OutgoingCallStartResult.Rejected("INVALID_CALL_PEER", true)),
            )
        }
        // When the admission names a remote device, the peer must be that device's account.
        if (selectedRemoteDevice != null && selectedRemoteDevice.accountId.value != peerAccountId) {
            return@withLock CallPreparation.immediate(
                PreparedCallOperation(OutgoingCallStartResult.Rejected("CALL_SELECTED_DEVICE_SCOPE_MISMATCH", true)),
            )
        }
        // If no call id can be made, the failure reports the unchanged state, because nothing has
        // been reserved yet.
        val callId = safeCallId()
            ?: return@withLock CallPreparation.immediate(
                PreparedCallOperation(
                    OutgoingCallStartResult.Failed(
                        "CALL_ID_ALLOCATION_FAILED",
                        retryable = false,
                        snapshot = state,
                    ),
                ),
            )
        // Throws IllegalStateException inside the lock if the transition from idle yields no
        // state.
        val next = checkNotNull(
            applyRequired(
                RavenCallStateMachine.transition(
                    current = state,
                    event = CallEvent.LocalStart(
                        callId = callId,
                        peerAccountId = MessagingAccountId(peerAccountId),
                        mediaMode = mediaMode,
                        mediaPlan = null,
                    ),
                ),
            ),
        )
        setState(next)
        // A fresh identity object per lifecycle lets later stages detect a ticket from an earlier
        // call.
        val token = Any()
        lifecycleToken = token
        // The ticket is built after setState, so it captures the post-start state that later
        // stages compare against.
        val ticket = PreparationTicket(PreparationKind.OUTGOING, state, token)
        preparation = ticket
        return@withLock reservedPreparation(
            ticket,
            true,
            true,
            { snapshot -> OutgoingCallStartResult.Failed("CALL_PREPARATION_STALE", false, snapshot) },
        ) { inputs, defer ->
            prepareStartOutgoingLocked(peerAccountId, mediaMode, ticket, inputs, defer)
        }
    }

    // Deep-copies every key array so the prepared call keeps its own snapshot of the directory.
    private fun freezeDirectory(ready: RecipientDeviceBundleLookupResult.Ready): RecipientDeviceBundleLookupResult.Ready =
        ready.copy(
            devices = ready.devices.map { device ->
                device.copy(
                    bundle = device.bundle.copy(
                        oneTimePreKeyPublic = device.bundle.oneTimePreKeyPublic?.copyOf(),
                        signedPreKeyPublic = device.bundle.signedPreKeyPublic.copyOf(),
                        signedPreKeySignature = device.bundle.signedPreKeySignature.copyOf(),
                        identityKey = device.bundle.identityKey.copyOf(),
                        kyberPreKeyPublic = device.bundle.kyberPreKeyPublic.copyOf(),
                        kyberPreKeySignature = device.bundle.kyberPreKeySignature.copyOf(),
                    ),
                )
            },
        )

    internal enum class PreparationKind { OUTGOING, OFFER, ACCEPT, ANSWER }
}
