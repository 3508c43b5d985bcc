package com.taltavex.app

import android.app.NotificationManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltavex.core.messaging.GroupChatState
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Group jobs of issue 10 between the app (MainActivity open) and another installation. The code has no
 * group screen (its group actions are file-private and uncalled), so both sides act through their runtimes.
 */
@RunWith(RobolectricTestRunner::class)
class GroupJobsTest {
    @get:Rule(order = 0)
    val host = RavenHostRule()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    /** Each side pulls its queue (the app through its push entry) until [state] of [side] holds. */
    private fun exchangeUntil(bob: RavenRuntime, runtime: RavenRuntime, side: RavenRuntime, state: (GroupChatState) -> Boolean) =
        compose.waitUntil(60_000) {
            runBlocking { bob.syncIncoming() }
            appSyncs(runtime)
            state(checkNotNull(side.groupChatState).value)
        }

    /** The app's account makes group "Trip" (unless [group] is given) with MainActivity open and invites Bob; returns its conversation id. */
    private fun inviteBob(bob: RavenRuntime, bobName: String, runtime: RavenRuntime, group: String?): String {
        val conversation = group ?: onIo { runtime.createGroup(" Trip ") }
        compose.await(hasTestTag("home-chat-$conversation") and hasText("Trip", substring = true))
        onIo { runtime.inviteGroupMember(conversation, "@$bobName") }
        exchangeUntil(bob, runtime, bob) { it.invitations.any { invitation -> !invitation.accepted } }
        return conversation
    }

    @Test
    fun groupCreatedInTheAppIsJoinedByTheInvitee() = startedOtherPerson("bob_group", "Bob").use { bob ->
        val runtime = contacts(bob, "bob_group", "olena_group")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.await(hasTestTag("home-section-chats"))
            inviteBob(bob, "bob_group", runtime, null)
            // Bob's app asks him on its own channel.
            compose.waitUntil(10_000) {
                shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications
                    .any { it.channelId == "raven-group-invitations-v1" }
            }
            val invitation = checkNotNull(bob.groupChatState).value.invitations.single()
            assertEquals("Trip", invitation.snapshot.title)
            runBlocking { bob.acceptGroupInvitation(invitation.invitationId) }
            exchangeUntil(bob, runtime, runtime) { state -> state.groups.single().members.size == 2 }
            exchangeUntil(bob, runtime, bob) { state -> state.groups.singleOrNull()?.members?.size == 2 }
        }
    }

    @Test
    fun groupIsRenamedAndMembersAreRemovedDeclineAndLeave() = startedOtherPerson("bob_roster", "Bob").use { bob ->
        val runtime = contacts(bob, "bob_roster", "olena_roster")
        val bobs = { checkNotNull(bob.groupChatState).value }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.await(hasTestTag("home-section-chats"))
            val group = inviteBob(bob, "bob_roster", runtime, null)
            runBlocking { bob.acceptGroupInvitation(bobs().invitations.single().invitationId) }
            exchangeUntil(bob, runtime, bob) { state -> state.groups.singleOrNull()?.members?.size == 2 }
            // The host renames: the app's list and Bob's copy follow.
            onIo { runtime.renameGroup(group, "Trip to Lviv") }
            compose.await(hasTestTag("home-chat-$group") and hasText("Trip to Lviv", substring = true))
            exchangeUntil(bob, runtime, bob) { state -> state.groups.single().title == "Trip to Lviv" }
            // The host removes Bob: the group leaves his list.
            val member = bobs().groups.single().members.single { it.address.accountId.value == "bob_roster" }.address
            onIo { runtime.removeGroupMember(group, member) }
            exchangeUntil(bob, runtime, bob) { state -> state.groups.none { it.active } }
            // Invited again, Bob declines: the host's invitation is gone.
            inviteBob(bob, "bob_roster", runtime, group)
            runBlocking { bob.declineGroupInvitation(bobs().invitations.single().invitationId) }
            exchangeUntil(bob, runtime, runtime) { state -> state.outgoingInvitations.isEmpty() }
            // Invited a third time, Bob joins and then leaves: the host's roster is back to one.
            inviteBob(bob, "bob_roster", runtime, group)
            runBlocking { bob.acceptGroupInvitation(bobs().invitations.single { !it.accepted }.invitationId) }
            exchangeUntil(bob, runtime, runtime) { state -> state.groups.single().members.size == 2 }
            exchangeUntil(bob, runtime, bob) { state -> state.groups.any { it.active } }
            runBlocking { bob.leaveGroup(group) }
            exchangeUntil(bob, runtime, runtime) { state -> state.groups.single().members.size == 1 }
        }
    }

    /** The app's account, signed up with Bob in its chats and itself in Bob's: groups run between contacts. */
    private fun contacts(bob: RavenRuntime, bobName: String, username: String): RavenRuntime {
        val runtime = signedUp(application, username)
        runBlocking {
            runtime.chatRepository.ensureDirectConversation("chat-bob", bobName, "Bob")
            bob.chatRepository.ensureDirectConversation("direct:$username", username, "Olena")
        }
        return runtime
    }

    @Test
    fun blankGroupTitleIsRefused() {
        val runtime = signedUp(application, "olena_blank_group")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.await(hasTestTag("home-section-chats"))
            val refused = onIo { runCatching { runtime.createGroup("   ") } }
            assertTrue(refused.exceptionOrNull() is IllegalArgumentException)
            assertTrue(checkNotNull(runtime.groupChatState).value.groups.isEmpty())
        }
    }
}
