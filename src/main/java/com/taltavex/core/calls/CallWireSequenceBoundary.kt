/*
 * Stamps each outgoing call-signaling frame with a per-call wire sequence taken from an allocator,
 * then hands the frame to an inner protector. The same allocator and a per-call dispatch order are
 * shared with the media-key dispatchers that the boundary builds, so both paths draw from one
 * sequence source for each call. The factory functions choose an allocator, either without durable
 * backing or tied to a persistent counter, and expose the boundary as a runtime.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID
import java.util.concurrent.CancellationException

internal class CallWireSequenceBoundary(
    private val localAddress: MessagingDeviceAddress,
    private val innerProtector: CallSignalingProtector,
    private val signalSender: CallSignalSender,
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    private val signalIdFactory: () -> CallSignalId = { CallSignalId(UUID.randomUUID().toString()) },
    private val allocator: CallWireSequenceAllocator = CallWireSequenceAllocator(nowEpochMillis),
) : CallSignalingProtector, CallWireDispatchOrder {
    // Per-call ordering state. The four delegating overrides below use it, and so does every
    // media-key dispatcher, which receives this boundary as its dispatch order.
    private val dispatchOrder = PerCallWireDispatchOrder()

    override fun beginOutgoing(callId: CallId) = dispatchOrder.beginOutgoing(callId)

    override fun completeOutgoing(callId: CallId) = dispatchOrder.completeOutgoing(callId)

    override fun retire(callId: CallId) = dispatchOrder.retire(callId)

    override suspend fun <T> dispatchOrdered(
        callId: CallId,
        body: CallSignalBody,
        operation: suspend () -> T,
    ): T = dispatchOrder.dispatchOrdered(callId, body, operation)

    override suspend fun protect(
        frame: CallSignalingFrame,
        recipient: RecipientDeviceKeyBundle,
    ): CallSignalingProtectionResult {
        // If a sequence cannot be reserved, the frame goes no further and the rejection is marked
        // non-permanent, so the caller may try again.
        val sequence =
            try {
                allocator.reserve(frame.callId)
            } catch (_: Exception) {
                return CallSignalingProtectionResult.Rejected(
                    "CALL_WIRE_SEQUENCE_UNAVAILABLE",
                    permanent = false,
                )
            }
        val wireFrame =
            try {
                // A failure to build the stamped frame is also treated as retryable.
                frame.copy(sequence = sequence)
            } catch (_: Exception) {
                return CallSignalingProtectionResult.Rejected(
                    "CALL_WIRE_SEQUENCE_FRAME_FAILED",
                    permanent = false,
                )
            }
        // CancellationException is rethrown so coroutine cancellation still propagates. Any other
        // failure inside the inner protector becomes a permanent rejection, unlike the two earlier
        // steps.
        return try {
            innerProtector.protect(wireFrame, recipient)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            CallSignalingProtectionResult.Rejected(
                "CALL_SIGNAL_PROTECTION_FAILED",
                permanent = true,
            )
        }
    }

    // The dispatcher is given the inner protector, not this boundary, so its frames are not
    // stamped a second time through protect. Its sequences come from the allocator's source for
    // this call instead.
    fun mediaKeyDispatcher(callId: CallId): CallMediaKeyAdvertisementDispatcher {
        return CallMediaKeyAdvertisementDispatcher(
            dispatcher = OutboundCallSignalDispatcher(
                localAddress = localAddress,
                signalingProtector = innerProtector,
                signalSender = signalSender,
                nowEpochMillis = nowEpochMillis,
                signalIdFactory = signalIdFactory,
            ),
            sequenceSource = allocator.source(callId),
            dispatchOrder = this,
        )
    }

    // Drops the allocator's state for the call first, then retires its dispatch ordering, so later
    // signals for this call id start fresh in both.
    fun forget(callId: CallId) {
        allocator.forget(callId)
        dispatchOrder.retire(callId)
    }
}

/** Creates the media-key/call-signal runtime with an in-memory wire sequence allocator. */
fun createCallWireSignalingRuntime(
    localAddress: MessagingDeviceAddress,
    innerProtector: CallSignalingProtector,
    signalSender: CallSignalSender,
    nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    signalIdFactory: () -> CallSignalId = { CallSignalId(UUID.randomUUID().toString()) },
): CallWireSignalingRuntime {
    // The allocator is built from the clock alone, with no durable reservation.
    return createCallWireSignalingRuntimeWithAllocator(
        localAddress = localAddress,
        innerProtector = innerProtector,
        signalSender = signalSender,
        nowEpochMillis = nowEpochMillis,
        signalIdFactory = signalIdFactory,
        allocator = CallWireSequenceAllocator(nowEpochMillis),
    )
}

/** Binds new call-signal sequence reservations to a local durable counter. */
fun createPersistentCallWireSignalingRuntime(
    localAddress: MessagingDeviceAddress,
    innerProtector: CallSignalingProtector,
    signalSender: CallSignalSender,
    counter: PersistentCallWireSequenceCounter,
    nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    signalIdFactory: () -> CallSignalId = { CallSignalId(UUID.randomUUID().toString()) },
): CallWireSignalingRuntime {
    // Throws IllegalArgumentException when the counter belongs to a different device address, so
    // one device never reserves sequences from another device's counter.
    require(counter.localAddress == localAddress) {
        "Call wire sequence owner differs"
    }
    return createCallWireSignalingRuntimeWithAllocator(
        localAddress = localAddress,
        innerProtector = innerProtector,
        signalSender = signalSender,
        nowEpochMillis = nowEpochMillis,
        signalIdFactory = signalIdFactory,
        allocator = CallWireSequenceAllocator(
            nowEpochMillis = nowEpochMillis,
            durableReservation = counter::reserve,
        ),
    )
}

private fun createCallWireSignalingRuntimeWithAllocator(
    localAddress: MessagingDeviceAddress,
    innerProtector: CallSignalingProtector,
    signalSender: CallSignalSender,
    nowEpochMillis: () -> Long,
    signalIdFactory: () -> CallSignalId,
    allocator: CallWireSequenceAllocator,
): CallWireSignalingRuntime {
    val boundary = CallWireSequenceBoundary(
        localAddress = localAddress,
        innerProtector = innerProtector,
        signalSender = signalSender,
        nowEpochMillis = nowEpochMillis,
        signalIdFactory = signalIdFactory,
        allocator = allocator,
    )
    // The dispatch-order calls go straight to the boundary by delegation. The remaining members
    // forward by hand, so the boundary's own type is not exposed.
    return object : CallWireSignalingRuntime, CallWireDispatchOrder by boundary {
        override suspend fun protect(
            frame: CallSignalingFrame,
            recipient: RecipientDeviceKeyBundle,
        ): CallSignalingProtectionResult = boundary.protect(frame, recipient)

        // Each send builds a new dispatcher, but all of them share the allocator's source for the
        // call, so repeated sends keep advancing one sequence.
        override suspend fun sendMediaKey(
            callId: CallId,
            recipients: List<RecipientDeviceKeyBundle>,
            advertisement: CallSignalBody.MediaKeyAdvertisement,
        ): OutboundCallSignalDispatchResult =
            boundary.mediaKeyDispatcher(callId).send(callId, recipients, advertisement)

        // Clears both the allocator state and the dispatch order for the call, through the
        // boundary's forget.
        override fun forget(callId: CallId) = boundary.forget(callId)
    }
}
