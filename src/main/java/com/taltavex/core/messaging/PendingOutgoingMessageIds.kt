package com.taltavex.core.messaging

internal fun SqlCipherEphemeralMessageAccess.pendingOutgoingMessageIds(limit: Int): List<String> {
        require(limit in 1..500)
        return transaction {
            // Without a clock reading, prepared LIVE rows never match: no expires_at exceeds
            // Long.MAX_VALUE and the flag is "0".
            val reading = if (hasPreparedLive()) clock() else null
            val epoch = reading?.anchor?.epoch ?: -1L
            val effective = reading?.anchor?.effective ?: Long.MAX_VALUE
            // Oldest updated_at first, with binary message_id as tiebreak; accepted, delivered,
            // read and permanently failed messages are excluded.
            database.queryList(
                """SELECT r.message_id FROM raven_message_retention r JOIN raven_messages m ON m.message_id=r.message_id
                WHERE r.outgoing=1 AND ((r.state='PENDING' AND r.prepared=0) OR
                  (r.state='LIVE' AND r.prepared=1 AND r.epoch=? AND r.expires_at>? AND ?=1))
                  AND m.status NOT IN ('SERVER_ACCEPTED','DELIVERED','READ','FAILED_PERMANENT')
                ORDER BY m.updated_at,r.message_id COLLATE BINARY LIMIT ?""",
                arrayOf(epoch.toString(), effective.toString(), if (reading?.canPrepare == true) "1" else "0", limit.toString()),
            ) { it.getString(0) }
        }
    }
