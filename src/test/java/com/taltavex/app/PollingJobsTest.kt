/*
 * Drives the running app through an incoming text and an incoming call, and waits for the results
 * without calling its sync; the main looper's clock is run on with real time through pace() and
 * onIo. The chat test signs Olena up and uses bobsApp and bobSends for the other side. It waits
 * for the stored preview, then opens MainActivity and checks that the open chat shows a new text
 * and that Bob's copy turns READ. The call test has a Peer start an audio call and waits for a
 * notification on the incoming-call channel.
 */
package com.taltavex.app

import android.app.NotificationManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.OutgoingCallStartResult
import com.taltavex.core.messaging.ChatMessageStatus
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The running app syncs by itself; its polling lanes start with the runtime. Nothing here calls its sync. */
@RunWith(RobolectricTestRunner::class)
class PollingJobsTest {
    /**
     * Order 0 sets the host rule up before the compose rule at order 1.
     */
    @get:Rule(order = 0)
    val host = CallHostRule()

    /**
     * The compose rule is built with a StandardTestDispatcher.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    /** Runs the main looper on with real time until [done], for at most 30 s. */
    private fun paceUntil(done: () -> Boolean) {
        // The deadline is wall-clock time, so the 30 s counts real seconds spent pacing, not the
        // looper's virtual time.
        val deadline = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < deadline) pace()
        // done() is checked once more after the loop, so a condition met on the last step passes
        // and one never met fails here.
        assertTrue(done())
    }

    @Test
    fun aTextSentWhileTheChatIsOpenAppearsInItAndIsReadBack() = bobsApp("bob_poll").use { bob ->
        val runtime = signedUp(application, "olena_poll")
        // Seeds conversation chat-bob-poll with peer bob_poll; Home's row tag below is built from
        // this id.
        runBlocking { runtime.chatRepository.ensureDirectConversation("chat-bob-poll", "bob_poll", "Bob") }
        bobSends(bob, "olena_poll", "Hi")
        // The text must be stored before launch, so the chat already holds "Hi" when opened;
        // single() also fails if more than one conversation exists.
        paceUntil { runtime.chatRepository.conversations.value.single().lastMessagePreview == "Hi" }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.await(hasTestTag("home-chat-chat-bob-poll"))
            compose.onNodeWithTag("home-chat-chat-bob-poll").performClick()
            compose.revealChat()
            compose.await(hasText("Hi"))
            // sent is what bobSends returns, used below to look the message up in Bob's
            // repository.
            val sent = bobSends(bob, "olena_poll", "Still there?")
            // The message lane stores it, and the open chat shows it.
            paceUntil { runtime.chatRepository.conversations.value.single().lastMessagePreview == "Still there?" }
            // The chat is still on screen here, so the new text counts as read, and the receipt
            // travels back to Bob. Bob's app is synced on each check, and paceUntil repeats until
            // his copy reports READ.
            compose.await(hasText("Still there?"))
            // Read on screen; the app's status lane sends the receipt, and Bob's app applies it.
            paceUntil { onIo { bob.syncIncoming(); bob.chatRepository.message(sent)?.status } == ChatMessageStatus.READ }
        }
    }

    @Test
    fun aCallWhileTheAppIsOpenOnHomePostsTheIncomingCallNotification() {
        val app = signedUp(application, "olena_pollcall")
        Peer("bob_pollcall", app, "olena_pollcall").use { bob ->
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.await(hasTestTag("home-security-center"))
                // startOutgoing runs through onIo, so its hops to the main thread are served while
                // the looper paces.
                val started = onIo { bob.engine.startOutgoing("olena_pollcall", CallMediaMode.AUDIO) }
                // Any result other than Started fails with the result printed; the smart cast
                // makes started.state usable below.
                check(started is OutgoingCallStartResult.Started) { "$started" }
                val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
                // Any notification on channel raven_incoming_calls_v2 ends the wait.
                paceUntil { notifications.allNotifications.any { it.channelId == "raven_incoming_calls_v2" } }
                // The call is hung up by the id from the start result; checkNotNull fails the test
                // if that id is null.
                onIo { bob.engine.hangup(checkNotNull(started.state.callId)) }
            }
        }
    }
}
