/*
 * Seals two call signals from Alice to Bob's freshly generated prekey bundle: an offer with
 * sequence 1 and an ICE candidate with sequence 2. It then feeds them through a fake server queue
 * into Bob's IncomingCallSignalCoordinator, which decrypts them with Bob's backend and commits
 * them to a persistent inbox under a mutex serializer. The queue never drops signals it has
 * acknowledged, so a second fetch redelivers both. That fetch still reports both as accepted
 * durable, yet the pending list keeps each signal once, in sequence order. Consuming the first one
 * leaves only the second pending.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.IncomingOpaqueCallSignal
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.OpaqueCallSignalAckReceipt
import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.InMemoryProtocolStateBackend
import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.PersistentPreKeyBundleManager
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A caller's signals, encrypted with libsignal, reach the callee's durable inbox through its
 * signal coordinator: each is committed once and handed to the call runtime in wire order.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class IncomingCallSignalInboxTest {
    /**
     * Both addresses use device id 1, and the call id is random for each test instance.
     */
    private val alice = MessagingDeviceAddress(MessagingAccountId("alice"), 1)
    private val bob = MessagingDeviceAddress(MessagingAccountId("bob"), 1)
    private val callId = CallId(UUID.randomUUID().toString())

    @Test
    fun callerSignalsAreCommittedOnceAndDeliveredInWireOrder() = runBlocking {
        // This one backend is given both to bundle generation and to Bob's decryptor, so the
        // decryptor reads the prekey state that generate() wrote.
        val bobBackend = InMemoryProtocolStateBackend()
        val bobBundle = PersistentPreKeyBundleManager(bobBackend).generate(bob.deviceId)
        // Alice's protector keeps its session state in a separate, empty backend.
        val protector = PersistentLibSignalCallSignalingProtector(InMemoryProtocolStateBackend(), alice)
        val offer = sealed(protector, bobBundle, 1, CallSignalBody.Offer(CallMediaMode.AUDIO, "v=0\r\n"))
        val ice = sealed(protector, bobBundle, 2, CallSignalBody.IceCandidate("0", 0, "candidate:1 1 udp 1 127.0.0.1 5000 typ relay"))
        // The queue lists the offer before the ICE candidate, which is the wire order that the
        // later assertions expect.
        val transport = ServerQueue(listOf(offer, ice))
        val coordinator = IncomingCallSignalCoordinator(
            transport = transport,
            inbox = PersistentIncomingCallSignalInbox(PersistentLibSignalCallSignalingDecryptor(bobBackend, bob)),
            serializer = MutexSerializer(),
        )

        // The admission callback answers ENQUEUED for every signal.
        val first = coordinator.fetchAndCommit({ CallSignalAckAdmission.ENQUEUED })
        // The same two signals come back, because ServerQueue.acknowledge leaves its list
        // unchanged.
        val redelivered = coordinator.fetchAndCommit({ CallSignalAckAdmission.ENQUEUED })

        assertEquals(2, (first as IncomingCallSignalSyncResult.Processed).summary.acceptedDurable)
        // A redelivered signal still counts as accepted durable (2, not 0), but the pending check
        // below shows it was not stored a second time.
        assertEquals(2, (redelivered as IncomingCallSignalSyncResult.Processed).summary.acceptedDurable)
        val pending = coordinator.pendingAccepted(10)
        // Two fetches of two signals still give just sequences 1 and 2, once each.
        assertEquals(listOf(1L, 2L), pending.map { it.frame.sequence })
        assertTrue(pending.first().frame.body is CallSignalBody.Offer)
        // The test expects consumeAccepted to return true for a pending signal, and after that
        // only sequence 2 remains.
        assertTrue(coordinator.consumeAccepted(pending.first()))
        assertEquals(listOf(2L), coordinator.pendingAccepted(10).map { it.frame.sequence })
    }

    /**
     * Builds a frame from Alice to Bob that expires MAX_SIGNAL_TTL_MILLIS after now. It protects
     * the frame for Bob's bundle and wraps the ciphertext in a server-style envelope with a new
     * envelope id, the frame's expiry and an accepted time of now.
     */
    private suspend fun sealed(
        protector: PersistentLibSignalCallSignalingProtector,
        bundle: com.taltavex.core.protocol.SerializedSignalPreKeyBundle,
        sequence: Long,
        body: CallSignalBody,
    ): IncomingOpaqueCallSignal {
        val now = System.currentTimeMillis()
        val frame = CallSignalingFrame(
            callId = callId,
            signalId = CallSignalId(UUID.randomUUID().toString()),
            sender = alice,
            recipient = bob,
            sequence = sequence,
            issuedAtEpochMillis = now,
            expiresAtEpochMillis = now + MAX_SIGNAL_TTL_MILLIS,
            body = body,
        )
        // If protection gives any result other than Protected, this cast throws and the test fails
        // here.
        val protected = protector.protect(frame, RecipientDeviceKeyBundle(bob, bundle))
            as CallSignalingProtectionResult.Protected
        return IncomingOpaqueCallSignal(
            serverEnvelopeId = UUID.randomUUID().toString(),
            protocolVersion = "RAVEN_CALL_SIGNAL_V1",
            sender = alice,
            recipient = bob,
            ciphertext = protected.ciphertextCopy(),
            expiresAtEpochMillis = frame.expiresAtEpochMillis,
            acceptedAtEpochMillis = now,
        )
    }

    /** The server's pending queue: it hands out every signal until it is acknowledged. */
    private class ServerQueue(private val signals: List<IncomingOpaqueCallSignal>) : IncomingCallSignalTransport {
        /**
         * Each call returns the first limit signals of the same fixed list, whatever has been
         * acknowledged.
         */
        override suspend fun fetchPending(limit: Int): NetworkResult<List<IncomingOpaqueCallSignal>> =
            NetworkResult.Success(signals.take(limit))

        /**
         * The receipt echoes the envelope id with the current time and a null last field, and
         * nothing is removed from the queue.
         */
        override suspend fun acknowledge(serverEnvelopeId: String): NetworkResult<OpaqueCallSignalAckReceipt> =
            NetworkResult.Success(OpaqueCallSignalAckReceipt(serverEnvelopeId, System.currentTimeMillis(), null))
    }

    /**
     * The block runs under a kotlinx Mutex, so serialized blocks run one at a time. The Mutex is
     * not reentrant, so a block that calls serialized again would suspend forever.
     */
    private class MutexSerializer : CallProtocolSerializer {
        private val mutex = Mutex()

        override suspend fun <T> serialized(block: suspend () -> T): T = mutex.withLock { block() }
    }
}
