/*
 * Looks up one message by id, joining its conversation for the peer account id, and maps the row
 * to a ChatSocialMessageRecord whose body is decoded from a UTF-8 blob.
 */
package com.taltavex.core.messaging

import com.taltavex.core.database.RavenEncryptedDatabase

class SqlCipherChatSocialMessageLookup(
    private val database: RavenEncryptedDatabase,
) : ChatSocialMessageLookup {
    override fun message(messageId: String): ChatSocialMessageRecord? {
        requireSocialId(messageId)
        return database.queryOne(
            """SELECT m.message_id,m.conversation_id,c.peer_account_id,m.sender_account_id,
            m.direction,m.message_type,m.body FROM raven_messages m JOIN raven_conversations c
            ON c.conversation_id=m.conversation_id WHERE m.message_id=?""",
            arrayOf(messageId),
        ) { cursor ->
            val bytes = cursor.getBlob(6)
            try {
                // valueOf throws if the stored direction or type text matches no enum constant,
                // and strict decoding throws on malformed UTF-8; the finally block still wipes the
                // bytes in either case.
                ChatSocialMessageRecord(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    ChatMessageDirection.valueOf(cursor.getString(4)),
                    ChatMessageType.valueOf(cursor.getString(5)),
                    bytes.decodeToString(throwOnInvalidSequence = true),
                )
            } finally { bytes.fill(0) } // wipe the raw body bytes
        }
    }
}
