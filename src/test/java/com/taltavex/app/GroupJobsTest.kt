package com.taltavex.app

import android.app.NotificationManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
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
 * Group jobs: the app's user acts on Home's group part and the group chat's controls;
 * the other person (Bob, another installation) acts through his runtime.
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

    /** Taps [tag] (within the node tagged [within], when given), fills the dialog's field with [text] unless null, and confirms. */
    private fun dialog(tag: SemanticsMatcher, text: String?, within: String? = null) {
        val target = if (within == null) tag else tag and hasAnyAncestor(hasTestTag(within))
        compose.await(target)
        compose.onNode(target).performClick()
        compose.await(hasTestTag("group-dialog-confirm"))
        if (text != null) compose.onNode(hasTestTag("group-dialog-field")).performTextReplacement(text)
        compose.onNode(hasTestTag("group-dialog-confirm")).performClick()
    }

    @Test
    fun groupMadeInTheAppIsJoinedRenamedAndItsMemberRemoved() = startedOtherPerson("bob_group", "Bob").use { bob ->
        val runtime = contacts(bob, "bob_group", "olena_group")
        val bobs = { checkNotNull(bob.groupChatState).value }
        ActivityScenario.launch(MainActivity::class.java).use {
            dialog(hasTestTag("home-new-group"), " Trip ")
            // The new group's chat opens, and its host invites Bob from there.
            compose.revealChat()
            dialog(hasTestTag("group-invite"), "@bob_group")
            exchangeUntil(bob, runtime, bob) { it.invitations.any { invitation -> !invitation.accepted } }
            // Bob's app asks him on its own channel.
            compose.waitUntil(10_000) {
                shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications
                    .any { it.channelId == "raven-group-invitations-v1" }
            }
            val invitation = bobs().invitations.single()
            assertEquals("Trip", invitation.snapshot.title)
            runBlocking { bob.acceptGroupInvitation(invitation.invitationId) }
            exchangeUntil(bob, runtime, bob) { state -> state.groups.singleOrNull()?.members?.size == 2 }
            compose.await(hasTestTag("group-members") and hasText("(2)", substring = true))
            dialog(hasTestTag("group-rename"), "Trip to Lviv")
            exchangeUntil(bob, runtime, bob) { state -> state.groups.single().title == "Trip to Lviv" }
            // The host removes Bob from the member list: the group leaves his list.
            compose.onNode(hasTestTag("group-members")).performClick()
            dialog(hasText("Remove"), null, within = "group-member-bob_group")
            exchangeUntil(bob, runtime, bob) { state -> state.groups.none { it.active } }
            compose.await(hasTestTag("group-members") and hasText("(1)", substring = true))
        }
    }

    @Test
    fun invitationToTheAppIsDeclinedThenAcceptedAndTheGroupLeft() = startedOtherPerson("bob_host", "Bob").use { bob ->
        val runtime = contacts(bob, "bob_host", "olena_invited")
        val bobs = { checkNotNull(bob.groupChatState).value }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.await(hasTestTag("home-new-group"))
            val group = runBlocking { bob.createGroup("Hike") }
            val invite = {
                runBlocking { bob.inviteGroupMember(group, "olena_invited") }
                exchangeUntil(bob, runtime, runtime) { state -> state.invitations.any { !it.accepted } }
            }
            invite()
            compose.await(hasText("Hike", substring = true) and hasAnyAncestor(hasTestTag("group-invitation-bob_host")))
            compose.onNode(hasText("Decline") and hasAnyAncestor(hasTestTag("group-invitation-bob_host"))).performClick()
            exchangeUntil(bob, runtime, bob) { state -> state.outgoingInvitations.isEmpty() }
            // Invited again, the app's user accepts and waits for the host to add them.
            invite()
            compose.await(hasText("Accept") and hasAnyAncestor(hasTestTag("group-invitation-bob_host")))
            compose.onNode(hasText("Accept") and hasAnyAncestor(hasTestTag("group-invitation-bob_host"))).performClick()
            compose.await(hasTestTag("group-pending"))
            exchangeUntil(bob, runtime, runtime) { state -> state.groups.any { it.active } }
            compose.await(hasTestTag("home-chat-$group"))
            compose.onNode(hasTestTag("home-chat-$group")).performClick()
            compose.revealChat()
            // A member who is not the host sees no invite or rename; they leave.
            compose.await(hasTestTag("group-leave"))
            assertTrue(compose.onAllNodesWithTag("group-invite").fetchSemanticsNodes().isEmpty())
            dialog(hasTestTag("group-leave"), null)
            exchangeUntil(bob, runtime, bob) { state -> state.groups.single().members.size == 1 }
            assertEquals(1, bobs().groups.single().members.size)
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
            dialog(hasTestTag("home-new-group"), "   ")
            compose.await(hasTestTag("group-failure"))
            // The dialog stays open and no group is made.
            compose.await(hasTestTag("group-dialog-confirm"))
            assertTrue(checkNotNull(runtime.groupChatState).value.groups.isEmpty())
        }
    }
}
