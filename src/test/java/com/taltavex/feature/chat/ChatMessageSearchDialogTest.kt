/*
 * Renders the search dialog over a repository that answers only search and jump-to-message, types
 * a query, and taps the result. The test then checks the debounced query, the message shown in
 * history, the onOpened callback and a single close.
 */
package com.taltavex.feature.chat

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.taltavex.core.messaging.ChatMessageDirection
import com.taltavex.core.messaging.ChatMessageStatus
import com.taltavex.core.messaging.ChatMessageType
import com.taltavex.core.messaging.ChatSearchResult
import com.taltavex.core.messaging.LocalChatMessage
import com.taltavex.core.messaging.LocalChatRepository
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatMessageSearchDialogTest {
    @get:Rule
    val compose = createComposeRule()

    // Only search and jump are used by the dialog; any other call fails the test.
    private val unused = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LocalChatRepository::class.java)) { _, method, _ ->
        throw UnsupportedOperationException(method.name)
    } as LocalChatRepository

    /**
     * A fixed incoming text message in chat-1; only its id and text matter to the test.
     */
    private fun message(id: String, text: String) = LocalChatMessage(
        id, "chat-1", "mila", 1, ChatMessageDirection.INCOMING, ChatMessageType.TEXT, text,
        ChatMessageStatus.LOCAL_QUEUED, 1_000L, 1_000L,
    )

    @Test
    fun foundMessageIsShownInHistoryThenTheDialogCloses() {
        val queries = mutableListOf<String>()
        val shown = mutableListOf<String>()
        // Delegating to the proxy makes the object a full implementation, so only the two
        // overridden methods can run without failing the test.
        val repository = object : LocalChatRepository by unused {
            override suspend fun searchMessages(conversationId: String, query: String, limit: Int): ChatSearchResult {
                queries += query
                // Every query returns the same single message, so its text is the one node clicked
                // below.
                return ChatSearchResult(listOf(message("m1", "see you at the station")))
            }

            override suspend fun showMessageInHistory(conversationId: String, messageId: String): Boolean {
                shown += messageId
                // true reports that the message was found in history.
                return true
            }
        }
        val opened = mutableListOf<String>()
        var closed = 0
        compose.setContent {
            ChatMessageSearchDialog(repository, "chat-1", onOpened = { opened += it }, onClose = { closed++ })
        }
        // performTextInput sends the whole word at once, which is why a single query is expected.
        compose.onNodeWithTag("chat-message-search-query").performTextInput("station")
        // The search waits 300 ms after the last keystroke.
        compose.mainClock.advanceTimeBy(400)
        // Clicking the result should jump to the message, report it as opened and close the
        // dialog.
        compose.onNodeWithText("see you at the station").performClick()

        // One query, after the debounce delay has passed.
        assertEquals(listOf("station"), queries)
        assertEquals(listOf("m1"), shown)
        assertEquals(listOf("m1"), opened)
        // The dialog is closed exactly once.
        assertEquals(1, closed)
    }
}
