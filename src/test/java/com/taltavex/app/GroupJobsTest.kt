package com.taltavex.app

import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltavex.core.messaging.GroupChatState
import com.taltavex.stubs.backend.BackendStandIn
import com.taltavex.stubs.keystore.AndroidKeyStoreStandIn
import java.time.Duration
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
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
    val host = object : ExternalResource() {
        override fun before() {
            BackendStandIn.startOnce()
            AndroidKeyStoreStandIn.install()
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    private fun await(matcher: SemanticsMatcher) =
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Runs [block] on IO while the main looper is stepped with real time, as the runtime's hops to main need. */
    @OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
    private fun <T> onIo(block: suspend () -> T): T {
        val done = GlobalScope.async(Dispatchers.IO) { block() }
        while (!done.isCompleted) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        return done.getCompleted()
    }

    /** Each side pulls its queue (the app through its push entry) until [state] of [side] holds. */
    private fun exchangeUntil(bob: RavenRuntime, runtime: RavenRuntime, side: RavenRuntime, state: (GroupChatState) -> Boolean) =
        compose.waitUntil(60_000) {
            runBlocking { bob.syncIncoming() }
            appSyncs(runtime)
            state(checkNotNull(side.groupChatState).value)
        }

    @Test
    fun groupCreatedInTheAppIsJoinedByTheInvitee() = startedOtherPerson("bob_group", "Bob").use { bob ->
        val runtime = signedUp(application, "olena_group")
        // Groups run between contacts: each has the other in its chats.
        runBlocking {
            runtime.chatRepository.ensureDirectConversation("chat-bob-group", "bob_group", "Bob")
            bob.chatRepository.ensureDirectConversation("direct:olena_group", "olena_group", "Olena")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            await(hasTestTag("home-section-chats"))
            val group = onIo { runtime.createGroup(" Trip ") }
            await(hasTestTag("home-chat-$group") and hasText("Trip", substring = true))
            onIo { runtime.inviteGroupMember(group, "@bob_group") }
            exchangeUntil(bob, runtime, bob) { it.invitations.isNotEmpty() }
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
    fun blankGroupTitleIsRefused() {
        val runtime = signedUp(application, "olena_blank")
        ActivityScenario.launch(MainActivity::class.java).use {
            await(hasTestTag("home-section-chats"))
            val refused = onIo { runCatching { runtime.createGroup("   ") } }
            assertTrue(refused.exceptionOrNull() is IllegalArgumentException)
            assertTrue(checkNotNull(runtime.groupChatState).value.groups.isEmpty())
        }
    }
}
