/*
 * Exercises the local chat repository on one device. It covers storing outgoing and incoming text,
 * the conversation summary with its preview and unread count, marking a conversation read, and
 * case-insensitive search with a limit. Each test initializes the repository and creates the
 * direct conversation before adding any messages.
 */
package com.taltavex.core.messaging

import com.taltavex.stubs.keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalChatRepositoryTest {
    private val chats by lazy { MessagingDevice("alice").repository }

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun textIsStoredListedAndMarkedRead() = runBlocking {
        chats.initialize()
        chats.ensureDirectConversation("direct:bob", "bob", "Bob")
        val sent = chats.enqueueOutgoingText("direct:bob", "hello bob")
        // The incoming text is stamped one millisecond after the sent one, so it becomes the
        // preview and sorts after the outgoing text.
        assertEquals(LocalMessageCommitResult.COMMITTED, chats.commitIncomingText("m-1", "bob", 1, sent.createdAtEpochMillis + 1, "hi alice".encodeToByteArray()))

        val summary = chats.conversations.value.single()
        // The unread count is 1 because only the incoming message counts.
        assertEquals(listOf("direct:bob", "hi alice", "1"), listOf(summary.conversationId, summary.lastMessagePreview, "${summary.unreadCount}"))
        val listed = chats.observeConversation("direct:bob").value.messages
        assertEquals(listOf("hello bob" to ChatMessageDirection.OUTGOING, "hi alice" to ChatMessageDirection.INCOMING), listed.map { it.text to it.direction })

        // The read time 5000 is expected to be stored on the incoming message and to clear the
        // unread count.
        chats.markConversationRead("direct:bob", 5_000L)
        assertEquals(0, chats.conversations.value.single().unreadCount)
        assertEquals(5_000L, chats.message("m-1")?.readAtEpochMillis)
    }

    @Test
    fun searchFindsTheNewestMatchAndOpensItInHistory() = runBlocking {
        chats.initialize()
        chats.ensureDirectConversation("direct:bob", "bob", "Bob")
        // A millisecond apart: messages of the same millisecond are ordered by their random ids.
        listOf("lunch at noon?", "no", "Lunch moved to one").forEach { chats.enqueueOutgoingText("direct:bob", it); Thread.sleep(2) }

        // The query LUNCH matches two of the three texts regardless of case. With limit 1, only
        // the newest match comes back and hasMore is true.
        val found = chats.searchMessages("direct:bob", "LUNCH", limit = 1)
        assertEquals(listOf("Lunch moved to one"), found.matches.map { it.text })
        assertEquals(true, found.hasMore)
        // True means the matched message was found in the conversation's history.
        assertEquals(true, chats.showMessageInHistory("direct:bob", found.matches.single().id))
    }
}
