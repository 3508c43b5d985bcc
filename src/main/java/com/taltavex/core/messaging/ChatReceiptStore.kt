/*
 * Persists outgoing delivery and read receipts, with at most one row per message and kind. queue
 * writes a row and records it as already sent when sharing is refused. queueRead applies queue to
 * recent incoming messages. pending returns unsent rows in batches of eight, and complete flags a
 * single row sent by its receipt id.
 */
package com.taltavex.core.messaging

import com.taltavex.core.database.RavenEncryptedDatabase
import java.util.UUID

internal class ChatReceiptStore(
    private val database: RavenEncryptedDatabase,
    private val mayShareReceipt: (String, Boolean) -> Boolean = { _, _ -> true }
) {
    init {
        database.execute(
            """CREATE TABLE IF NOT EXISTS raven_chat_receipts (
            receipt_id TEXT PRIMARY KEY NOT NULL, message_id TEXT NOT NULL, peer TEXT NOT NULL,
            kind TEXT NOT NULL, event_at INTEGER NOT NULL, sent INTEGER NOT NULL DEFAULT 0,
            UNIQUE(message_id,kind))""".trimIndent()
        )
        database.execute(
            "CREATE INDEX IF NOT EXISTS raven_chat_receipts_pending ON raven_chat_receipts(sent,event_at)"
        )
    }

    fun queue(messageId: String, peer: String, kind: ChatReceiptKind, at: Long) {
        // Receipts the privacy check rejects, or fails on, are stored as already sent.
        val suppressed = try {
            !mayShareReceipt(peer, kind == ChatReceiptKind.READ)
        } catch (e: Exception) {
            true
        }
        database.execute(
            "INSERT OR IGNORE INTO raven_chat_receipts(receipt_id,message_id,peer,kind,event_at,sent) VALUES(?,?,?,?,?,?)",
            arrayOf(UUID.randomUUID().toString(), messageId, peer, kind.name, at.coerceAtLeast(1L), if (suppressed) 1 else 0)
        )
        // INSERT OR IGNORE leaves an existing row for the same message and kind untouched, so this
        // update still marks that earlier row as sent.
        if (suppressed) database.execute(
            "UPDATE raven_chat_receipts SET sent=1 WHERE message_id=? AND kind=?",
            arrayOf(messageId, kind.name)
        )
    }

    fun queueRead(conversationId: String, at: Long) {
        // Only the 500 newest non-security incoming messages are covered; a missing read_at falls
        // back to the given time.
        val incoming = database.queryList(
            """SELECT message_id,sender_account_id,read_at FROM raven_messages
            WHERE conversation_id=? AND direction='INCOMING' AND message_type!='SECURITY_EVENT'
            ORDER BY created_at DESC,message_id DESC LIMIT 500""",
            arrayOf(conversationId)
        ) { Triple(it.getString(0), it.getString(1), if (it.isNull(2)) at else it.getLong(2)) }
        incoming.forEach { (id, peer, readAt) -> queue(id, peer, ChatReceiptKind.READ, readAt) }
    }

    // The join drops receipts whose message row no longer exists; receipts for the newest messages
    // come first.
    fun pending(): List<PendingChatReceipt> = database.queryList(
        """SELECT r.receipt_id,r.peer,r.message_id,r.kind,r.event_at FROM raven_chat_receipts r
            JOIN raven_messages m ON m.message_id=r.message_id WHERE r.sent=0
            ORDER BY m.created_at DESC,r.event_at,r.receipt_id LIMIT 8"""
    ) {
        PendingChatReceipt(
            it.getString(0),
            it.getString(1),
            ChatMessageReceipt(it.getString(2), ChatReceiptKind.valueOf(it.getString(3)), it.getLong(4))
        )
    }

    fun complete(id: String) {
        database.execute("UPDATE raven_chat_receipts SET sent=1 WHERE receipt_id=?", arrayOf(id))
    }
}
