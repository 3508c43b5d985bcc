/*
 * Renders the chat screen over a real repository for alice with no transport, types a message and
 * sends it. The test checks that the text is stored locally, that a notice explains why it was not
 * sent, and that it appears in the message list. The repository is initialised and the
 * conversation created before the screen is composed.
 */
package com.taltavex.feature.chat

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.taltavex.core.messaging.ChatDraftStore
import com.taltavex.core.messaging.LocalOnlyQueuedOutgoingTextSender
import com.taltavex.core.messaging.MessagingDevice
import com.taltavex.stubs.keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Runs before every test, ahead of creating the MessagingDevice.
     */
    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun typedTextIsSentThroughTheDraftsAndListed() {
        // The repository's setup functions suspend, so they run under runBlocking before
        // composition.
        val chats = MessagingDevice("alice").repository
        runBlocking {
            chats.initialize()
            chats.ensureDirectConversation("direct:bob", "bob", "Bob")
        }
        compose.setContent {
            ChatScreen(
                conversationId = "direct:bob",
                repository = chats,
                drafts = ChatDraftStore(),
                outgoingTextSender = LocalOnlyQueuedOutgoingTextSender(chats),
                transportReady = false,
                onReaction = { _, _, _ -> },
                onRetry = { null },
                onBack = {},
            )
        }
        // The conversation header shows the peer's username with an @ prefix.
        compose.onNodeWithText("@bob").assertExists()
        compose.onNodeWithTag("chat-composer").performTextInput("hello bob")
        // Send uses the text typed into the composer.
        compose.onNodeWithTag("chat-send").performClick()
        // Without a transport the text is stored and waits for a retry.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("chat-notice").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Saved locally — secure transport is not configured yet.").assertExists()
        // Requiring a chat-messages ancestor matches the listed message and not any other node
        // with the same text.
        compose.onNode(hasText("hello bob") and hasAnyAncestor(hasTestTag("chat-messages"))).assertExists()
    }
}
