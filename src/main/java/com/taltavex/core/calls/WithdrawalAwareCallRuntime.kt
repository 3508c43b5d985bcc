package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class WithdrawalAwareCallRuntime internal constructor(
    internal val delegate: RuntimeCallCoordinator,
    private val maxBufferedLocalIce: Int = DEFAULT_LOCAL_ICE_BUFFER,
) : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    private var outgoingCallId: CallId? = null
    private var withdrawals: OutgoingPeerWithdrawalTracker? = null
    /**
     * Every delegate call runs under this lock. kotlinx Mutex is not reentrant, so a locked block
     * must never call another locked member of this class.
     */
    private val mutex = Mutex()
    private val bufferedLocalIce = ArrayDeque<CallSignalBody.IceCandidate>()

    init {
        // Capacities outside 16..512 fail construction with IllegalArgumentException; the default
        // of 128 falls inside that range.
        require(maxBufferedLocalIce in 16..512) {
            "Local ICE withdrawal buffer capacity out of range"
        }
    }

    override suspend fun currentState(): CallState = mutex.withLock { delegate.currentState() }

    // A committed binding is narrowed to the senders the call's withdrawal tracker still allows.
    override suspend fun terminalControlBinding(): CallTerminalControlBinding? = mutex.withLock {
        delegate.terminalControlBinding()?.let { binding ->
            if (binding.pendingCommit) {
                binding
            } else {
                val tracker = trackerFor(binding.callId)
                if (tracker != null) {
                    // If the tracker allows none of the eligible senders, the narrowed set is
                    // empty.
                    binding.narrowedTo(
                        binding.eligibleSenders.filter { tracker.isAllowedControlOrIce(it) }.toSet()
                    )
                } else {
                    // With no tracker for this call id, every eligible sender is kept.
                    binding
                }
            }
        }
    }

    override suspend fun terminalCommitPending(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): Boolean = mutex.withLock { delegate.terminalCommitPending(sender, callId) }

    override suspend fun retryPendingTerminalDisposition(
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): CallCoordinatorEventResult = mutex.withLock {
        delegate.retryPendingTerminalDisposition(sender, callId)
    }

    suspend fun startOutgoing(peerAccountId: String, mediaMode: CallMediaMode): OutgoingCallStartResult =
        prepareStartOutgoing(peerAccountId, mediaMode).complete()

    private companion object {
        const val DEFAULT_LOCAL_ICE_BUFFER = 128
    }
}
