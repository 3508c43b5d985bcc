/*
 * Checks conference control between devices whose ciphertext all passes through one shared
 * E2eeRelay on the CONFERENCE_CONTROL queue domain. Each Device pairs a relay endpoint with an
 * activated ConferenceControlService. A control reaches another device only in a fixed order: the
 * sender drains its controls, then each receiver's endpoint receives into its service, then that
 * service refreshes. One test follows an invitation through acceptance and leaving, checking room
 * revisions and member order on each side. The other checks that an early invite and an accept of
 * an unknown invitation are refused with specific messages.
 */
package com.taltavex.core.calls

import com.taltavex.core.messaging.CallerSerializedMessagingProtocol
import com.taltavex.core.messaging.E2eeRelay
import com.taltavex.core.messaging.MessagingDevice
import com.taltavex.core.protocol.CiphertextQueueDomain
import com.taltavex.stubs.keystore.AndroidKeyStoreStandIn
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ConferenceControlServiceTest {
    /**
     * All Devices built in one test share this relay, and JUnit builds a fresh test instance, so a
     * fresh relay, for each test method.
     */
    private val relay = E2eeRelay()

    /**
     * Inner so that each Device can build its endpoint on the test's shared relay.
     */
    private inner class Device(account: String) {
        val endpoint = relay.Endpoint(MessagingDevice(account), CiphertextQueueDomain.CONFERENCE_CONTROL)
        // activate() runs while the Device is being built, so its service is active before any
        // test step uses it.
        val conference = ConferenceControlService(
            endpoint.device.backend,
            endpoint.device.address,
            endpoint.outbox,
            endpoint.resolver,
            CallerSerializedMessagingProtocol,
            endpoint.delivery,
        ).apply { runBlocking { activate() } }

        /** Received controls show in the state at the next refresh, as the owner's loop runs it. */
        suspend fun sendAndDeliverTo(vararg others: Device) {
            // Draining has to come first: it puts the sender's queued controls into the relay, and
            // only then can the receivers pull them.
            conference.drainControls()
            others.forEach {
                it.endpoint.receive(it.conference)
                it.conference.refresh()
            }
        }
    }

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    /**
     * Each anchor gets a new random call id, with Alice's address first, Bob's second, and audio
     * mode.
     */
    private fun anchor(alice: Device, bob: Device) = ConferenceCallAnchor.create(
        CallId(UUID.randomUUID().toString()), alice.endpoint.device.address, bob.endpoint.device.address, CallMediaMode.AUDIO,
    )

    /**
     * Alice turns her call with Bob into a room to which she wants Amy; once Bob adopts it and
     * both acknowledge revision 0, her invitation to Amy goes out. Amy sorts between them, so the
     * room's canonical order is not the order of joining.
     */
    private suspend fun roomOfAliceAndBobInvitingAmy(alice: Device, bob: Device, amy: Device) {
        alice.conference.startAndInvite(anchor(alice, bob), alice.conference.prepareInvitee("amy"))
        alice.conference.acknowledgeRoster(0L)
        alice.sendAndDeliverTo(bob)
        // single() also asserts that Bob holds exactly one invitation, the room adoption, before
        // he confirms it.
        bob.conference.confirmAdoption(bob.conference.state.value.invitations.single().invitationId)
        bob.conference.acknowledgeRoster(0L)
        bob.sendAndDeliverTo(alice)
        // This second drain from Alice carries the invitation to Amy, sent once both sides had
        // acknowledged revision 0, and delivers it to Bob as well.
        alice.sendAndDeliverTo(bob, amy)
    }

    @Test
    fun invitationIsAcceptedAndTheRoomThenLeft() = runBlocking {
        val alice = Device("alice")
        val bob = Device("bob")
        val amy = Device("amy")
        roomOfAliceAndBobInvitingAmy(alice, bob, amy)
        val invitation = amy.conference.state.value.invitations.single()
        // Kind and sender account are compared as one pair, so a mismatch reports both values
        // together.
        assertEquals(ConferenceInviteKind.JOIN to "alice", invitation.kind to invitation.sender.accountId.value)

        amy.conference.accept(invitation.invitationId)
        amy.sendAndDeliverTo(alice)
        // Alice has to drain again after taking Amy's acceptance, or Bob and Amy would not see the
        // new roster.
        alice.sendAndDeliverTo(bob, amy)
        val joined = checkNotNull(amy.conference.state.value.room)
        // Revision 0 becomes 1 on acceptance. The members come out as alice, amy, bob even though
        // Amy joined last.
        assertEquals(1L to listOf("alice", "amy", "bob"), joined.revision to joined.members.map { it.address.accountId.value })
        assertEquals(joined.members, bob.conference.state.value.room?.members)

        amy.conference.leave()
        // Only Alice needs the leave to update her room; Amy's own room is already null after her
        // send.
        amy.sendAndDeliverTo(alice)
        assertNull(amy.conference.state.value.room)
        val left = checkNotNull(alice.conference.state.value.room)
        assertEquals(2L to listOf("alice", "bob"), left.revision to left.members.map { it.address.accountId.value })
    }

    @Test
    fun invitesBeforeTheAnchorIsAcknowledgedAndAcceptsOfUnknownInvitationsAreRefused() = runBlocking {
        val alice = Device("alice")
        val bob = Device("bob")
        // Amy's device is built before prepareInvitee("amy") is called, though the test keeps no
        // reference to it.
        Device("amy")
        alice.conference.startAndInvite(anchor(alice, bob), alice.conference.prepareInvitee("amy"))
        // No acknowledgeRoster(0L) has run yet, so the invite must fail. runCatching keeps the
        // exception, and if nothing is thrown the message is null and the assertion fails.
        val early = runCatching { alice.conference.invite(alice.conference.prepareInvitee("amy")) }
        assertEquals("CONFERENCE_ANCHOR_NOT_ACKNOWLEDGED", early.exceptionOrNull()?.message)

        // A freshly drawn UUID was never issued as an invitation id, so Bob's accept has nothing
        // to match.
        val unknown = runCatching { bob.conference.accept(UUID.randomUUID()) }
        assertEquals("CONFERENCE_INVITE_EXPIRED", unknown.exceptionOrNull()?.message)
    }
}
