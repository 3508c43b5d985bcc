/*
 * Builds two devices, alice and bob, each with its own in-memory protocol state, pre-key bundle,
 * server queue and signal inbox, and assembles a full call runtime for each through
 * createAndroidM150LiveWebRtcCallRuntimeAssembly. No network is involved: a device's signalSender
 * appends each sealed signal straight onto the peer's ServerQueue. pump then fetches that queue
 * into the inbox and drains the runtime's durable delivery. Each test starts a call with ring,
 * acts on one side, then loops in pumpUntil until both sides reach the expected phase.
 */
package com.taltavex.core.calls

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.taltavex.core.messaging.PeerDeviceSetTrustAuthorization
import com.taltavex.core.messaging.PeerDeviceSetTrustAuthorizer
import com.taltavex.core.network.IncomingOpaqueCallSignal
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.OpaqueCallSignalAckReceipt
import com.taltavex.core.network.OpaqueCallSignalReceipt
import com.taltavex.core.network.RecipientDeviceBundleLookupResult
import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.InMemoryProtocolStateBackend
import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.PersistentPreKeyBundleManager
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Two devices' call runtimes, each assembled as the app assembles it, on the WebRTC stand-in: their
 * signals are sealed with libsignal, queued for the peer's inbox and delivered to its runtime.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CallRuntimeAssemblyTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * SupervisorJob keeps one failing runtime coroutine from cancelling the other device's work;
     * the scope is cancelled last in shutdown.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Both devices use device id 1; only the account ids tell them apart.
     */
    private val alice = Device(MessagingDeviceAddress(MessagingAccountId("alice"), 1))
    private val bob = Device(MessagingDeviceAddress(MessagingAccountId("bob"), 1))

    @Before
    fun assemble() = runBlocking {
        // A device has a boot count; the invitation clock reads it.
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 1)
        // Peer links are set before either device assembles, because the directory lookup and the
        // signal sender read the lateinit peer when they run.
        alice.peer = bob
        bob.peer = alice
        alice.assemble()
        bob.assemble()
    }

    @After
    fun shutdown() = runBlocking {
        // If assemble threw in setup, assembly is still uninitialized, and reading it here would
        // throw and hide the original failure.
        if (alice.isAssembled()) alice.assembly.shutdown()
        if (bob.isAssembled()) bob.assembly.shutdown()
        // Cancelled only after both shutdowns, so the runtimes shut down while their scope is
        // still alive.
        scope.cancel()
    }

    @Test
    fun outgoingCallIsAnsweredAndBothSidesConnect() = runBlocking {
        val callId = ring()

        assertTrue(bob.assembly.runtime.acceptIncoming(callId) is IncomingCallLocalControlResult.Applied)

        // Alice only reaches ACTIVE once Bob's answer has travelled back through her queue, so
        // both sides must be pumped.
        pumpUntil { alice.phase() == CallPhase.ACTIVE && bob.phase() == CallPhase.ACTIVE }
    }

    @Test
    fun declinedIncomingCallEndsOnBothSides() = runBlocking {
        val callId = ring()

        assertTrue(bob.assembly.runtime.rejectIncoming(callId) is IncomingCallLocalControlResult.Applied)

        // Bob terminates locally as soon as he rejects, without any pumping; Alice ends only after
        // the reject signal is pumped to her.
        assertEquals(CallPhase.TERMINATED, bob.phase())
        pumpUntil { alice.phase() == CallPhase.TERMINATED }
    }

    @Test
    fun hangupEndsTheCallForThePeer() = runBlocking {
        val callId = ring()
        bob.assembly.runtime.acceptIncoming(callId)
        pumpUntil { alice.phase() == CallPhase.ACTIVE && bob.phase() == CallPhase.ACTIVE }

        assertTrue(alice.assembly.runtime.hangup(callId) is CallCoordinatorEventResult.Applied)

        // The hanging-up side is TERMINATED at once; the peer follows only after pumping.
        assertEquals(CallPhase.TERMINATED, alice.phase())
        pumpUntil { bob.phase() == CallPhase.TERMINATED }
    }

    /** Alice calls Bob; returns once Bob's runtime rings. */
    private suspend fun ring(): CallId {
        val started = alice.assembly.runtime.startOutgoing("bob", CallMediaMode.AUDIO)
        // Passing the result as the message shows the actual failure variant when the start is
        // refused.
        assertTrue("$started", started is OutgoingCallStartResult.Started)
        pumpUntil { bob.phase() == CallPhase.INCOMING_RINGING }
        // The call id comes from Bob's ringing state, which holds the id Alice's offer carried.
        return checkNotNull(bob.assembly.runtime.currentState().callId)
    }

    private suspend fun pumpUntil(done: suspend () -> Boolean) {
        // Throws TimeoutCancellationException after 10 s; with a 10 ms delay per round, that is at
        // most about a thousand pump rounds.
        withTimeout(10_000) {
            while (!done()) {
                alice.pump()
                bob.pump()
                delay(10)
            }
        }
    }

    /**
     * An inner class, so each device can reach the test's context and scope.
     */
    private inner class Device(val address: MessagingDeviceAddress) {
        lateinit var peer: Device
        lateinit var assembly: LiveWebRtcCallRuntimeAssembly
        private val backend = InMemoryProtocolStateBackend()
        /**
         * Generated eagerly when the device is constructed; the peer's directory lookup hands this
         * bundle out as the device's keys.
         */
        val bundle = runBlocking { PersistentPreKeyBundleManager(backend).generate(address.deviceId) }
        val server = ServerQueue()
        /**
         * The decryptor and the protector built in assemble share this device's backend, so both
         * see the same session state.
         */
        private val inbox = IncomingCallSignalCoordinator(
            transport = server,
            inbox = PersistentIncomingCallSignalInbox(PersistentLibSignalCallSignalingDecryptor(backend, address)),
            serializer = MutexSerializer(),
        )

        fun isAssembled() = ::assembly.isInitialized

        suspend fun assemble() {
            // The sender stamps each signal with a random envelope id and the current time, passes
            // the runtime's expiry through unchanged, and reports Sent with that same id.
            assembly = createAndroidM150LiveWebRtcCallRuntimeAssembly(
                context = context,
                scope = scope,
                localAddress = address,
                incomingSignals = inbox,
                terminalDispositions = inbox.terminalDispositions(address),
                directoryLookup = object : CallDirectoryLookup {
                    // Always returns the peer's single device at directory revision "1", whichever
                    // account is asked for.
                    override suspend fun load(peerAccountId: String) = RecipientDeviceBundleLookupResult.Ready(
                        listOf(RecipientDeviceKeyBundle(peer.address, peer.bundle)),
                        "1",
                    )
                },
                trustGate = CallSetupTrustGate(object : PeerDeviceSetTrustAuthorizer {
                    // Every device set is reported Unverified, and calls still connect in these
                    // tests.
                    override suspend fun authorize(
                        peerAccountId: String,
                        devices: List<RecipientDeviceKeyBundle>,
                        directoryRevision: String,
                    ) = PeerDeviceSetTrustAuthorization.Unverified
                }),
                turnCredentialSource = { callId, local -> TurnCredentialAcquireResult.Ready(lease(callId, local)) },
                innerSignalingProtector = PersistentLibSignalCallSignalingProtector(backend, address),
                signalSender = { recipient, ciphertext, expiresAt, _ ->
                    val now = System.currentTimeMillis()
                    val envelopeId = UUID.randomUUID().toString()
                    peer.server.signals += IncomingOpaqueCallSignal(
                        serverEnvelopeId = envelopeId,
                        protocolVersion = "RAVEN_CALL_SIGNAL_V1",
                        sender = address,
                        recipient = recipient,
                        ciphertext = ciphertext,
                        expiresAtEpochMillis = expiresAt,
                        acceptedAtEpochMillis = now,
                    )
                    CallSignalSendResult.Sent(OpaqueCallSignalReceipt(envelopeId, recipient.deviceId, now, null))
                },
            )
        }

        suspend fun phase(): CallPhase = assembly.runtime.currentState().phase

        /** Takes what the server holds for this device into its inbox, then hands it to the runtime. */
        suspend fun pump() {
            // Every fetched signal is admitted as ENQUEUED.
            inbox.fetchAndCommit({ CallSignalAckAdmission.ENQUEUED })
            assembly.durableDelivery.drain(100)
        }

        /**
         * The lease runs 600_000 ms, which is ten minutes, from now. Its password is the fixed
         * bytes 0 through 15.
         */
        private fun lease(callId: CallId, local: MessagingDeviceAddress): TurnCredentialLease {
            val now = System.currentTimeMillis()
            return TurnCredentialLease.create(
                callId = callId.value,
                localAccountId = local.accountId.value,
                localDeviceId = local.deviceId,
                urls = listOf("turn:turn.example:3478?transport=udp"),
                username = "user-${local.accountId.value}",
                password = ByteArray(16) { it.toByte() },
                issuedAtEpochMillis = now,
                expiresAtEpochMillis = now + 600_000,
            )
        }
    }

    /** The server's pending queue for one device: each signal is fetched once, in the order sent. */
    private class ServerQueue : IncomingCallSignalTransport {
        /**
         * Copy-on-write, because the peer's sender appends from Dispatchers.Default coroutines
         * while pump reads and removes.
         */
        val signals = CopyOnWriteArrayList<IncomingOpaqueCallSignal>()

        override suspend fun fetchPending(limit: Int): NetworkResult<List<IncomingOpaqueCallSignal>> {
            val batch = signals.take(limit)
            // Only the taken signals are removed. A signal appended between take and removeAll
            // stays queued for the next fetch.
            signals.removeAll(batch.toSet())
            return NetworkResult.Success(batch)
        }

        /**
         * Always succeeds and removes nothing, since fetchPending has already dropped the signals.
         */
        override suspend fun acknowledge(serverEnvelopeId: String): NetworkResult<OpaqueCallSignalAckReceipt> =
            NetworkResult.Success(OpaqueCallSignalAckReceipt(serverEnvelopeId, System.currentTimeMillis(), null))
    }

    private class MutexSerializer : CallProtocolSerializer {
        private val mutex = Mutex()

        /**
         * Mutex is not reentrant, so a block that calls serialized again would suspend forever.
         */
        override suspend fun <T> serialized(block: suspend () -> T): T = mutex.withLock { block() }
    }
}
