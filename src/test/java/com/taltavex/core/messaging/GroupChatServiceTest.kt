/*
 * Drives GroupChatService between two members joined through E2eeRelay. It covers invitation,
 * acceptance, posting with a delivery receipt, the call-capability gate on invitations, host-only
 * invites and leaving a group. Each Member pairs a relay endpoint in the GROUP_CHAT queue domain
 * with an activated service. Nothing moves between members until sendAndDeliverTo drains the
 * sender and has the recipient commit its mailbox. Each protocol step therefore costs one explicit
 * hop per direction, and the order of hops in a test follows the order of messages the exchange
 * needs.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.CiphertextQueueDomain
import com.taltavex.stubs.keystore.AndroidKeyStoreStandIn
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GroupChatServiceTest {
    /**
     * JUnit builds a new test instance for each test, so every test starts with an empty relay.
     */
    private val relay = E2eeRelay()

    /**
     * mayCall is read by the canHandleCalls lambda; the second test sets it to false for the
     * recipient.
     */
    private inner class Member(account: String, mayCall: Boolean = true) {
        val endpoint = relay.Endpoint(MessagingDevice(account), CiphertextQueueDomain.GROUP_CHAT)
        // activate runs to completion during construction, so the service is ready before a test
        // calls create or invite.
        val groups = GroupChatService(
            state = endpoint.device.backend,
            localAddress = endpoint.device.address,
            outbox = endpoint.outbox,
            sessionResolver = endpoint.resolver,
            serializer = CallerSerializedMessagingProtocol,
            deliveryEngine = endpoint.delivery,
            canHandleCalls = { mayCall },
        ).apply { runBlocking { activate() } }

        // Moves one hop: the sender drains its queued controls, then the recipient commits
        // everything held for it. The recipient passes its own service as the control receiver, so
        // incoming group controls reach its group state.
        suspend fun sendAndDeliverTo(other: Member) {
            groups.drainControls()
            other.endpoint.receive(other.groups)
        }
    }

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun groupIsCreatedAMemberInvitedAndTheInvitationAccepted() = runBlocking {
        val alice = Member("alice")
        val bob = Member("bob")
        // The returned id identifies the group for invite, leave and groupConversationId.
        val groupId = alice.groups.create("Trip")
        alice.groups.invite(groupId, alice.groups.prepareInvitee("bob"))
        alice.sendAndDeliverTo(bob)
        // single() fails the test unless exactly one invitation arrived.
        val invitation = bob.groups.state.value.invitations.single()
        assertEquals("Trip" to "alice", invitation.snapshot.title to invitation.sender.accountId.value)

        // Accepting takes two hops: the acceptance goes to the host, then the host's answer comes
        // back. Afterwards the member expects both accounts listed, host first, and no open
        // invitation.
        bob.groups.accept(invitation.invitationId)
        bob.sendAndDeliverTo(alice)
        alice.sendAndDeliverTo(bob)
        assertEquals(listOf("alice", "bob"), bob.groups.state.value.groups.single().members.map { it.address.accountId.value })
        assertEquals(emptyList<GroupChatInvitation>(), bob.groups.state.value.invitations)

        // The new member's post reaches the host, and the host's receipt marks it delivered.
        val conversation = groupConversationId(groupId)
        // The first argument is a fresh random id for each post; the result's id is used below to
        // look up its status.
        val post = bob.groups.enqueueText(UUID.randomUUID().toString(), conversation, "hello group")
        bob.sendAndDeliverTo(alice)
        assertEquals(listOf("hello group"), alice.groups.observeConversation(conversation).value.messages.map { it.text })
        // This return hop carries the host's receipt; the test then expects DELIVERED. A missing
        // message gives null and fails the assertion.
        alice.sendAndDeliverTo(bob)
        assertEquals(ChatMessageStatus.DELIVERED, bob.groups.message(post.id)?.status)
    }

    @Test
    fun invitationFromAPeerWhoMayNotCallIsDropped() = runBlocking {
        val alice = Member("alice")
        // This member's canHandleCalls returns false, so the service is expected to drop the
        // host's invitation on arrival.
        val bob = Member("bob", mayCall = false)
        val groupId = alice.groups.create("Trip")
        alice.groups.invite(groupId, alice.groups.prepareInvitee("bob"))
        alice.sendAndDeliverTo(bob)
        assertEquals(emptyList<GroupChatInvitation>(), bob.groups.state.value.invitations)
        // The invitation stays outstanding at the host until it expires.
        assertEquals(listOf("bob"), alice.groups.state.value.outgoingInvitations.map { it.recipient.accountId.value })
    }

    @Test
    fun onlyTheHostInvitesAndAMemberWhoLeavesCanNoLongerPost() = runBlocking {
        val alice = Member("alice")
        val bob = Member("bob")
        val groupId = alice.groups.create("Trip")
        alice.groups.invite(groupId, alice.groups.prepareInvitee("bob"))
        alice.sendAndDeliverTo(bob)
        bob.groups.accept(bob.groups.state.value.invitations.single().invitationId)
        bob.sendAndDeliverTo(alice)
        alice.sendAndDeliverTo(bob)
        // runCatching keeps the thrown exception. The test expects its message to be exactly
        // GROUP_HOST_REQUIRED, because only the creator may invite.
        val notHost = runCatching { bob.groups.invite(groupId, bob.groups.prepareInvitee("alice")) }
        assertEquals("GROUP_HOST_REQUIRED", notHost.exceptionOrNull()?.message)

        // One hop is enough: afterwards the host lists only itself, and the leaver's own group
        // list is already empty.
        bob.groups.leave(groupId)
        bob.sendAndDeliverTo(alice)
        assertEquals(listOf("alice"), alice.groups.state.value.groups.single().members.map { it.address.accountId.value })
        assertEquals(emptyList<GroupChatSnapshot>(), bob.groups.state.value.groups)
        // Posting to a group the member has left is expected to throw with the message
        // GROUP_INACTIVE.
        val refused = runCatching { bob.groups.enqueueText(UUID.randomUUID().toString(), groupConversationId(groupId), "still here?") }
        assertEquals("GROUP_INACTIVE", refused.exceptionOrNull()?.message)
    }
}
