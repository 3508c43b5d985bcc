/*
 * Checks CallSignalValidator for Bob's device 1 against frames from Alice's device 2, with an
 * in-memory replay ledger and sequence ledger. JUnit builds a new instance for every test, so each
 * test starts with empty ledgers. frame builds every signal for the one callId with a fresh signal
 * id, so a frame is only a replay when the same object is validated again.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.InMemoryProtocolStateBackend
import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The checks an incoming call signal passes before it may reach a call: only fresh, in-order
 * signals addressed to this device get through.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CallSignalGuardTest {
    private val local = MessagingDeviceAddress(MessagingAccountId("bob"), 1)
    private val peer = MessagingDeviceAddress(MessagingAccountId("alice"), 2)
    private val callId = CallId(UUID.randomUUID().toString())
    /**
     * A fixed clock: frames are issued at this time by default, and every validate call is given
     * it as now.
     */
    private val now = 1_700_000_000_000L
    private val validator = CallSignalValidator(
        localAddress = local,
        replayLedger = InMemoryCallSignalReplayLedger(),
        sequenceLedger = PersistentCallSignalSequenceLedger(InMemoryProtocolStateBackend()),
    )

    @Test
    fun staleOrForeignSignalsAreRefused() {
        val ringing = frame(sequence = 2, body = CallSignalBody.Ringing)
        assertEquals(CallSignalValidationResult.Accepted, validator.validate(ringing, now))

        // The same frame again, with the same signal id, is rejected as a replay.
        assertEquals(rejected(CallSignalRejection.REPLAY), validator.validate(ringing, now))
        // Sequence 1 arrives after 2 was accepted.
        assertEquals(
            rejected(CallSignalRejection.OUT_OF_ORDER),
            validator.validate(frame(sequence = 1, body = CallSignalBody.Ringing), now),
        )
        // Same account, different device. Sequence 3 follows the accepted 2, so only the recipient
        // differs from a frame that would pass.
        val otherDevice = MessagingDeviceAddress(MessagingAccountId("bob"), 9)
        assertEquals(
            rejected(CallSignalRejection.WRONG_RECIPIENT),
            validator.validate(frame(sequence = 3, body = CallSignalBody.Ringing, recipient = otherDevice), now),
        )
    }

    @Test
    fun expiredOfferIsRefused() {
        // Issued one TTL ago, so expiresAt = issuedAt + TTL equals now exactly. A signal whose
        // expiry equals now already counts as EXPIRED.
        val offer = frame(
            sequence = 1,
            body = CallSignalBody.Offer(CallMediaMode.AUDIO, "v=0\r\n"),
            issuedAt = now - MAX_SIGNAL_TTL_MILLIS,
        )
        assertEquals(rejected(CallSignalRejection.EXPIRED), validator.validate(offer, now))
    }

    private fun rejected(reason: CallSignalRejection) = CallSignalValidationResult.Rejected(reason)

    /**
     * Each frame expires MAX_SIGNAL_TTL_MILLIS after it is issued.
     */
    private fun frame(
        sequence: Long,
        body: CallSignalBody,
        recipient: MessagingDeviceAddress = local,
        issuedAt: Long = now,
    ) = CallSignalingFrame(
        callId = callId,
        signalId = CallSignalId(UUID.randomUUID().toString()),
        sender = peer,
        recipient = recipient,
        sequence = sequence,
        issuedAtEpochMillis = issuedAt,
        expiresAtEpochMillis = issuedAt + MAX_SIGNAL_TTL_MILLIS,
        body = body,
    )
}
