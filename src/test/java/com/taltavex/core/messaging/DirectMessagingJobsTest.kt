/*
 * Runs Alice and Bob as two MessagingDevices whose ciphertext travels through a shared E2eeRelay,
 * each endpoint bound to one queue domain per test. A test sets up a direct conversation on both
 * sides, builds the service under test over the device's repository, outbox, resolver and
 * delivery, then sends and receives to check the other side's state. The cases are reactions, read
 * receipts, a disappearing message that expires on the recipient once a controlled clock passes
 * its TTL, and an attachment stored as encrypted chunks in an in-memory file transport and read
 * back by Bob.
 */
package com.taltavex.core.messaging

import com.taltavex.core.network.AuthenticatedBackendTransport
import com.taltavex.core.network.CancellableHttpsBackendEngine
import com.taltavex.core.network.HttpContentPolicyApi
import com.taltavex.core.network.OpaqueFileTransport
import com.taltavex.core.protocol.CiphertextQueueDomain
import com.taltavex.core.protocol.EncryptedDeviceEnvelope
import com.taltavex.core.protocol.EphemeralCapabilityPolicyRequest
import com.taltavex.core.protocol.EphemeralFanoutPermit
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.stubs.keystore.AndroidKeyStoreStandIn
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Alice and Bob in a direct chat, their ciphertext carried by the relay. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DirectMessagingJobsTest {
    /**
     * Every endpoint built in one test shares this relay.
     */
    private val relay = E2eeRelay()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    /**
     * Initializes the repository, then opens conversation "direct:<peer>" with the peer's name,
     * first letter upper-cased, as its title.
     */
    private suspend fun chat(device: MessagingDevice, peer: String) =
        device.repository.apply { initialize() }.ensureDirectConversation("direct:$peer", peer, peer.replaceFirstChar(Char::uppercase))

    @Test
    fun reactionReachesThePeer() = runBlocking {
        // Both endpoints use SOCIAL_CONTROL, so only social controls travel between them in this
        // test.
        val alice = relay.Endpoint(MessagingDevice("alice"), CiphertextQueueDomain.SOCIAL_CONTROL)
        val bob = relay.Endpoint(MessagingDevice("bob"), CiphertextQueueDomain.SOCIAL_CONTROL)
        // Builds an activated social service that looks messages up in the device's SQLCipher
        // database.
        fun social(side: E2eeRelay.Endpoint) = DirectChatSocialService(
            side.device.backend, side.device.address, side.outbox, side.resolver, CallerSerializedMessagingProtocol,
            side.delivery, SqlCipherChatSocialMessageLookup(side.device.database),
        ).apply { runBlocking { activate() } }
        val aliceSocial = social(alice)
        val bobSocial = social(bob)
        chat(alice.device, "bob")
        chat(bob.device, "alice")
        val sent = alice.device.repository.enqueueOutgoingText("direct:bob", "lunch?")
        // Bob commits Alice's text as incoming under the same message id, so the reaction below
        // refers to a message both sides hold.
        bob.device.repository.commitIncomingText(sent.id, "alice", 1, sent.createdAtEpochMillis, "lunch?".encodeToByteArray())

        bobSocial.setReaction("direct:alice", sent.id, "👍")
        val received = bob.device.repository.message(sent.id)!!
        // On Bob's side the count is 1, with reactedByMe set.
        assertEquals(listOf(ChatReactionSummary("👍", 1, reactedByMe = true)), bobSocial.metadataFor(listOf(received)).getValue(sent.id).reactions)
        // Bob's drain sends the reaction through the relay, and Alice's receive hands it to her
        // social service.
        bobSocial.drainControls()
        alice.receive(aliceSocial)
        val own = alice.device.repository.message(sent.id)!!
        // Alice sees the same count of 1, but not marked as her own.
        assertEquals(listOf(ChatReactionSummary("👍", 1, reactedByMe = false)), aliceSocial.metadataFor(listOf(own)).getValue(sent.id).reactions)
    }

    @Test
    fun readReceiptMarksTheSendersMessageRead() = runBlocking {
        val alice = relay.Endpoint(MessagingDevice("alice"), CiphertextQueueDomain.RECEIPT_CONTROL)
        val bob = relay.Endpoint(MessagingDevice("bob"), CiphertextQueueDomain.RECEIPT_CONTROL)
        chat(alice.device, "bob")
        chat(bob.device, "alice")
        val sent = alice.device.repository.enqueueOutgoingText("direct:bob", "seen?")
        bob.device.repository.commitIncomingText(sent.id, "alice", 1, sent.createdAtEpochMillis, "seen?".encodeToByteArray())

        // Marking the conversation read comes before draining the receipt service, so the drain
        // has the read receipt to send.
        bob.device.repository.markConversationRead("direct:alice")
        ChatMessageReceiptService(bob.resolver, bob.outbox, bob.delivery, ChatReceiptStore(bob.device.database)).drain()
        // A plain receive is enough here for the receipt to update the sent message's status.
        alice.receive()
        assertEquals(ChatMessageStatus.READ, alice.device.repository.message(sent.id)?.status)
    }

    @Test
    fun disappearingMessageExpiresForTheRecipient() = runBlocking {
        // One shared adjustable clock feeds the retention time source and both coordinators, so
        // advancing it moves time for every part.
        val clock = AtomicLong(System.currentTimeMillis())
        // Both time readings come from the same clock value, and the boot id is constant, so time
        // looks continuous within one boot.
        val time = MessageRetentionTimeSource { MessageRetentionTimeObservation(clock.get(), clock.get(), "boot-1") }
        val alice = relay.Endpoint(MessagingDevice("alice"), CiphertextQueueDomain.MESSAGE)
        val bob = relay.Endpoint(MessagingDevice("bob"), CiphertextQueueDomain.MESSAGE)
        val bobRetention = retention(bob, time)
        val aliceRetention = retention(alice, time)
        chat(alice.device, "bob")
        chat(bob.device, "alice")
        // Capability negotiation is its own job; here Bob's one device is admitted outright.
        val granted = object : EphemeralCapabilityActions {
            override suspend fun drainControls() = Unit
            override suspend fun resumeAuthorizationPaused(sender: MessagingDeviceAddress) = 0
            // Returning false means no incoming envelope is handled as a capability control.
            override fun processInCurrentTransaction(envelope: EncryptedDeviceEnvelope, plaintext: ByteArray) = false
            override fun onCommitted() = Unit
            override suspend fun <T> negotiateOrCommit(
                messageId: String,
                peerAccountId: String,
                request: EphemeralCapabilityPolicyRequest,
                commit: (EphemeralFanoutPermit) -> T,
            ) = EphemeralCapabilityResult.Committed(
                commit(EphemeralFanoutPermit(alice.device.backend, messageId, alice.device.address, alice.resolver.readyDevices(peerAccountId), request) {}),
            )
        }
        val session = alice.device.session
        val policy = HttpContentPolicyApi(session, AuthenticatedBackendTransport(session.endpoint, session.credentialProvider(), CancellableHttpsBackendEngine()))
        val ephemeral = SecureEphemeralOutgoingCoordinator(
            alice.device.database, session, alice.device.repository, alice.outbox, granted, policy, aliceRetention, clock::get,
        )
        val outgoing = SecureOutgoingMessageCoordinator(alice.device.repository, alice.resolver, alice.outbox, alice.delivery, clock::get, ephemeral)

        val id = UUID.randomUUID().toString()
        // A TTL of one hour is chosen for the message.
        outgoing.enqueueEphemeralText(id, "direct:bob", "gone in an hour", MessageRetentionSelection(MessageRetentionMode.TTL, MessageRetentionSelection.HOUR))
        // retryMessage is what actually sends it; the server accepts message id with the value 1.
        assertEquals(OutgoingMessageResult.ServerAccepted(id, 1), outgoing.retryMessage(id))
        bob.receive()
        val live = bob.device.repository.message(id)!!
        assertEquals("gone in an hour" to MessageRetentionState.LIVE, live.text to live.retention?.state)

        // Moving the clock forward one full hour makes Bob's copy due; reconcile reports one
        // message expired, its text cleared and its state EXPIRED.
        clock.addAndGet(MessageRetentionSelection.HOUR)
        assertEquals(1, bobRetention.reconcile())
        val expired = bob.device.repository.message(id)!!
        assertEquals("" to MessageRetentionState.EXPIRED, expired.text to expired.retention?.state)
    }

    private fun retention(side: E2eeRelay.Endpoint, time: MessageRetentionTimeSource) =
        createSqlCipherEphemeralMessageAccess(side.device.database, side.device.repository, side.outbox, side.device.session, time)

    @Test
    fun attachmentIsSentInEncryptedChunksAndReadBack() = runBlocking {
        val alice = relay.Endpoint(MessagingDevice("alice"), CiphertextQueueDomain.MESSAGE)
        val bob = relay.Endpoint(MessagingDevice("bob"), CiphertextQueueDomain.MESSAGE)
        chat(alice.device, "bob")
        chat(bob.device, "alice")
        // The file service's part: ciphertext chunks kept by file id.
        val files = object : OpaqueFileTransport {
            // Chunks are keyed by file id and index, and copied both when stored and when read, so
            // callers cannot alter what is stored.
            val chunks = mutableMapOf<Pair<String, Int>, ByteArray>()
            override suspend fun reserve(fileId: String, recipientAccountId: String, ciphertextBytes: Long, chunkCount: Int) = Unit
            override suspend fun putChunk(fileId: String, index: Int, ciphertext: ByteArray) { chunks[fileId to index] = ciphertext.copyOf() }
            override suspend fun getChunk(fileId: String, index: Int) = chunks.getValue(fileId to index).copyOf()
            override suspend fun complete(fileId: String) = Unit
        }
        fun media(side: E2eeRelay.Endpoint): SecureAttachmentService {
            val outgoing = SecureOutgoingMessageCoordinator(side.device.repository, side.resolver, side.outbox, side.delivery)
            // Each account gets its own cache directory, so Alice's and Bob's plaintext files do
            // not mix.
            val cache = File(RuntimeEnvironment.getApplication().cacheDir, "media-${side.device.account}")
            return SecureAttachmentService(cache, files, side.device.repository, SecureCoordinatorOutgoingTextSender(outgoing))
        }
        // Seeded with 7, so the same 300 000 bytes are produced on every run.
        val photo = Random(7).nextBytes(300_000)

        // prepare encrypts the photo into chunks, and send posts the attachment message to Bob's
        // conversation.
        val prepared = media(alice).run { prepare(photo.inputStream(), "image/jpeg").also { send("direct:bob", it) {} } }
        // The 300 000 bytes end up as two stored chunks, whose sizes add up to the prepared
        // ciphertext length.
        assertEquals(2, files.chunks.size)
        assertEquals(prepared.ciphertextBytes, files.chunks.values.sumOf { it.size.toLong() })
        bob.receive()
        // Bob's only message must parse as an attachment descriptor, and checkNotNull fails the
        // test if it does not.
        val received = checkNotNull(SecureAttachment.parse(bob.device.repository.observeConversation("direct:alice").value.messages.single().text))
        val bobMedia = media(bob)
        // download fetches and decrypts the chunks into Bob's cache, and the reader must give back
        // exactly the original bytes.
        bobMedia.download(received) {}
        assertArrayEquals(photo, bobMedia.openReader(received).use { it.stream().readBytes() })
    }
}
