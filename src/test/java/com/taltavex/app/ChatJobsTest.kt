package com.taltavex.app

import android.app.NotificationManager
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltavex.core.messaging.ChatMessageStatus
import com.taltavex.core.messaging.ChatReactionEmoji
import com.taltavex.core.messaging.MessageRetentionMode
import com.taltavex.core.messaging.OutgoingMessageResult
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Chat jobs between the app (MainActivity) and another person's app on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class ChatJobsTest {
    @get:Rule(order = 0)
    val host = RavenHostRule()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    private fun openChat(id: String) {
        compose.await(hasTestTag("home-chat-$id"))
        compose.onNodeWithTag("home-chat-$id").performClick()
        compose.revealChat()
    }

    @Test
    fun sentTextIsDeliveredAndThenRead() = bobsApp("bob_dlv").use { bob ->
        val runtime = signedUp(application, "olena_dlv")
        runBlocking { runtime.chatRepository.ensureDirectConversation("chat-bob-dlv", "bob_dlv", "Bob") }
        ActivityScenario.launch(MainActivity::class.java).use {
            openChat("chat-bob-dlv")
            compose.onNodeWithTag("chat-composer").performTextInput("Hello Bob")
            compose.onNodeWithTag("chat-send").performClick()
            compose.await(hasText("Hello Bob") and hasText("· Sent", substring = true))
            // Bob's app pulls the text and sends its delivery receipt; the app's sync brings it back.
            runBlocking { bob.syncIncoming(); bob.drainMessageReceipts() }
            appSyncs(runtime)
            compose.await(hasText("· Delivered", substring = true))
            // Bob opens the chat: it is marked read and his read receipt goes out.
            runBlocking {
                bob.chatRepository.markConversationRead(bob.chatRepository.conversations.value.single().conversationId)
                bob.drainMessageReceipts()
            }
            appSyncs(runtime)
            compose.await(hasText("· Read", substring = true))
        }
    }

    @Test
    fun openingAChatSendsAReadReceipt() = bobsApp("bob_read").use { bob ->
        val runtime = signedUp(application, "olena_read")
        val sent = bobSends(bob, "olena_read", "Are you there?")
        appSyncs(runtime)
        ActivityScenario.launch(MainActivity::class.java).use {
            val chat = runtime.chatRepository.conversations.value.single().conversationId
            openChat(chat)
            compose.await(hasText("Are you there?"))
            compose.waitUntil(30_000) { runtime.chatRepository.conversations.value.single().unreadCount == 0 }
        }
        // The app's next sync sends the read receipt queued on opening; Bob's app applies it.
        appSyncs(runtime)
        runBlocking {
            bob.syncIncoming()
            assertEquals(ChatMessageStatus.READ, bob.chatRepository.message(sent)?.status)
        }
    }

    @Test
    fun replyFromTheMessageActionsReachesTheOtherPerson() = bobsApp("bob_reply").use { bob ->
        val runtime = signedUp(application, "olena_reply")
        val asked = bobSends(bob, "olena_reply", "Lunch?")
        appSyncs(runtime)
        ActivityScenario.launch(MainActivity::class.java).use {
            openChat(runtime.chatRepository.conversations.value.single().conversationId)
            compose.await(hasTestTag("chat-message-$asked"))
            compose.onNodeWithTag("chat-message-$asked").performClick()
            compose.await(hasTestTag("message-reply"))
            compose.onNodeWithTag("message-reply").performClick()
            compose.await(hasTestTag("reply-composer"))
            compose.onNodeWithTag("chat-composer").performTextInput("Yes")
            compose.onNodeWithTag("chat-send").performClick()
            compose.await(hasText("Yes") and hasText("· Sent", substring = true))
            // The reply's reference follows the text as a social control, sent by the app's drainer.
            compose.waitUntil(30_000) {
                runBlocking {
                    bob.syncIncoming()
                    val answer = bob.chatRepository.observeConversation("direct:olena_reply").value.messages.last()
                    answer.text == "Yes" && answer.reply?.reference?.messageId == asked
                }
            }
        }
    }

    @Test
    fun reactionFromTheMessageActionsReachesTheOtherPerson() = bobsApp("bob_react").use { bob ->
        val runtime = signedUp(application, "olena_react")
        val asked = bobSends(bob, "olena_react", "Lunch?")
        appSyncs(runtime)
        val emoji = ChatReactionEmoji.values.first()
        ActivityScenario.launch(MainActivity::class.java).use {
            openChat(runtime.chatRepository.conversations.value.single().conversationId)
            compose.await(hasTestTag("chat-message-$asked"))
            compose.onNodeWithTag("chat-message-$asked").performClick()
            compose.await(hasTestTag("reaction-select-$emoji"))
            compose.onNodeWithTag("reaction-select-$emoji").performClick()
            compose.await(hasTestTag("reaction-$asked-$emoji"))
            // The app's social drainer sends the reaction; Bob's app syncs until it arrives.
            compose.waitUntil(30_000) {
                runBlocking { bob.syncIncoming(); bob.chatRepository.message(asked)?.reactions.orEmpty().any { it.emoji == emoji } }
            }
        }
    }

    @Test
    fun searchOpensAnOldMessageOutsideTheLatestWindow() {
        val (runtime, chat) = longHistory("olena_search")
        ActivityScenario.launch(MainActivity::class.java).use {
            openChat(chat)
            compose.await(hasText("Message 505"))
            compose.onNodeWithTag("chat-search").performClick()
            compose.onNodeWithTag("chat-message-search-query").performTextInput("first plan")
            compose.await(hasTestTag("chat-message-search-result-h-1"))
            compose.onNodeWithTag("chat-message-search-result-h-1").performClick()
            compose.await(hasText("The first plan"))
            assertTrue(runtime.chatRepository.observeConversation(chat).value.isBrowsingOlder)
        }
    }

    @Test
    fun olderMessagesLoadOnDemand() {
        val (runtime, chat) = longHistory("olena_older")
        ActivityScenario.launch(MainActivity::class.java).use {
            openChat(chat)
            // The latest 500 are shown; the oldest five wait behind "Earlier messages".
            compose.await(hasText("Message 505"))
            assertEquals(500, runtime.chatRepository.observeConversation(chat).value.messages.size)
            compose.onNodeWithTag("chat-messages").performScrollToIndex(0)
            compose.await(hasTestTag("chat-load-older"))
            compose.onNodeWithTag("chat-load-older").performClick()
            compose.waitUntil(30_000) { runtime.chatRepository.observeConversation(chat).value.messages.size == 505 }
            compose.waitUntil(30_000) {
                compose.onNodeWithTag("chat-messages").performScrollToIndex(0)
                compose.onAllNodes(hasText("The first plan")).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun disappearingTimerSetInTheChatIsCarriedAndTheTextExpires() = bobsApp("bob_ttl").use { bob ->
        // The boot count Android keeps lets the retention clock trust elapsed time, which the test then drives.
        Settings.Global.putInt(application.contentResolver, Settings.Global.BOOT_COUNT, 1)
        val runtime = signedUp(application, "olena_ttl")
        runBlocking { runtime.chatRepository.ensureDirectConversation("chat-bob-ttl", "bob_ttl", "Bob") }
        ActivityScenario.launch(MainActivity::class.java).use {
            openChat("chat-bob-ttl")
            compose.onNodeWithTag("chat-attach").performClick()
            compose.await(hasTestTag("chat-privacy-settings"))
            compose.onNodeWithTag("chat-privacy-settings").performClick()
            compose.await(hasTestTag("ephemeral-expiry-choice"))
            compose.onNodeWithTag("ephemeral-expiry-choice").performClick()
            compose.await(hasTestTag("ephemeral-expiry-option-3600000"))
            compose.onNodeWithTag("ephemeral-expiry-option-3600000").performClick()
            compose.await(hasText("Disappears: 1 hour"))
            compose.onNodeWithTag("chat-privacy-close").performClick()
            compose.onNodeWithTag("chat-composer").performTextInput("Gone in an hour")
            compose.onNodeWithTag("chat-send").performClick()
            // The text waits for Bob's devices to confirm the mode: his app answers the app's probe, the
            // app's sync brings the answer, and the text goes out; Bob's copy carries the one-hour timer.
            compose.waitUntil(20_000) {
                runBlocking { bob.syncIncoming() }
                appSyncs(runtime)
                val chat = bob.chatRepository.conversations.value.singleOrNull()?.conversationId
                chat != null && bob.chatRepository.observeConversation(chat).value.messages.lastOrNull()?.retention?.mode == MessageRetentionMode.TTL
            }
            ShadowSystemClock.advanceBy(Duration.ofMinutes(61))
            // Frames an hour old no longer vouch for the room: the shield covers the chat until revealed again.
            compose.await(hasTestTag("camera-shield-cover"))
            compose.revealChat()
            compose.waitUntil(30_000) { compose.onAllNodes(hasText("Gone in an hour")).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun contactOnlineIsShownInTheChat() = bobsApp("bob_online").use { bob ->
        val runtime = signedUp(application, "olena_online")
        runBlocking {
            runtime.chatRepository.ensureDirectConversation("chat-bob-online", "bob_online", "Bob")
            // Bob's app in the foreground publishes him online to his contacts.
            bob.chatRepository.ensureDirectConversation("direct:olena_online", "olena_online", "Olena")
            bob.syncContactPresence(foreground = true)
        }
        // The app's resume syncs presence, which the chat shows.
        ActivityScenario.launch(MainActivity::class.java).use {
            openChat("chat-bob-online")
            compose.await(hasText("@bob_online · online"))
        }
    }

    @Test
    fun notificationOpensTheChatInTheRunningApp(): Unit = bobsApp("bob_notify").use { bob ->
        val runtime = signedUp(application, "olena_notify")
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.await(hasTestTag("home-section-chats"))
        bobSends(bob, "olena_notify", "Ping")
        appSyncs(runtime)
        val posted = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The running activity gets the notification's intent (singleTask): paused, onNewIntent, resumed.
        app.newIntent(shadowOf(posted.contentIntent).savedIntent)
        compose.revealChat()
        compose.await(hasText("Ping"))
        app.pause().stop().destroy()
        Unit
    }

    /** The app's account with 505 texts from Bob already stored, the first of them "The first plan"; returns the runtime and chat. */
    private fun longHistory(username: String): Pair<RavenRuntime, String> {
        val runtime = signedUp(application, username)
        runBlocking {
            for (i in 1..505) {
                val text = if (i == 1) "The first plan" else "Message $i"
                runtime.chatRepository.commitIncomingText("h-$i", "bob_history", 1, 1_700_000_000_000L + i * 1_000L, text.encodeToByteArray())
            }
        }
        return runtime to runtime.chatRepository.conversations.value.single().conversationId
    }
}

/** Bob's app sends [text] to [recipient]; returns the message id. */
internal fun bobSends(bob: RavenRuntime, recipient: String, text: String): String = runBlocking {
    bob.chatRepository.ensureDirectConversation("direct:$recipient", recipient, "Olena")
    val id = UUID.randomUUID().toString()
    bob.outgoingTextSender.enqueueText(id, "direct:$recipient", text)
    assertTrue(bob.retryOutgoingMessage(id) is OutgoingMessageResult.ServerAccepted)
    id
}

/** Another person's app as it runs: its runtime opened and its services started the way the app installs it. */
internal fun bobsApp(username: String): RavenRuntime = otherPerson(username, "Bob").apply {
    runBlocking { RuntimeReplacementCoordinator().replace(null, replacementTarget(), {}, {}, {}) }
}

/**
 * The app's own sync entry, as the push worker calls it. syncFromPush hops to the main thread, so it
 * runs on IO while the test idles the main looper.
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
internal fun appSyncs(runtime: RavenRuntime) {
    val application = ApplicationProvider.getApplicationContext<RavenApplication>()
    // The looper's clock keeps pace with the wall clock, as the retention and presence clocks expect.
    assertTrue(onIo { application.syncFromPush(runtime) })
}
