/*
 * Round-trips chat history between two devices of one account. The first device stores one
 * outgoing and one incoming text and exports them encrypted under a random HistoryTransferKey. A
 * second device, with its own database, imports the bytes with the same key. The test then checks
 * the counts, the message order in the stored archive, the archive listing, and that a repeat
 * import is flagged as already imported.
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
class HistoryTransferTest {
    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun exportIsReadBackByTheImportOnAnotherDevice() = runBlocking {
        // Device ids 1 and 2 give the two devices separate database files.
        val old = MessagingDevice("alice", 1)
        old.repository.initialize()
        old.repository.ensureDirectConversation("direct:bob", "bob", "Bob")
        val sent = old.repository.enqueueOutgoingText("direct:bob", "remember this")
        // One millisecond after the sent text, so the archive lists the outgoing text first.
        old.repository.commitIncomingText("m-2", "bob", 1, sent.createdAtEpochMillis + 1, "and this".encodeToByteArray())
        val key = HistoryTransferKey.random()
        // Returns null for every attachment; the exported history has no attachments.
        val noMedia = object : HistoryTransferMediaSource {
            override suspend fun readCiphertextChunks(attachment: SecureAttachment): List<ByteArray>? = null
        }
        val export = SqlCipherHistoryTransferStore(old.database, old.session).exportEncrypted(key, noMedia)

        val new = MessagingDevice("alice", 2)
        val store = SqlCipherHistoryTransferStore(new.database, new.session)
        val receipt = store.importEncrypted(export.encryptedBytes, key)
        // One conversation holding two messages.
        assertEquals(listOf(1, 2), listOf(receipt.summary.conversationCount, receipt.summary.messageCount))
        val archive = store.readArchive(receipt.summary.archiveId)
        assertEquals(listOf("remember this", "and this"), archive.messages.map { it.text })
        assertEquals(listOf(receipt.summary.archiveId), store.archives().map { it.archiveId })
        // The same archive again is recognised, not stored twice.
        assertEquals(true, store.importEncrypted(export.encryptedBytes, key).alreadyImported)
    }
}
