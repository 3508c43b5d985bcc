package com.taltavex.core.messaging

import java.util.concurrent.CancellationException

internal suspend fun SqlCipherEphemeralMessageAccess.reconcile(
    limit: Int,
): Int {
        require(limit in 1..500)
        val retired = try {
            transaction {
                if (hasPreparedLive()) invalidateBounded(clock(), limit) else
                    SqlCipherEphemeralMessageAccess.RetiredBatch(0, emptySet())
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // Any other failure drops the cached presentation before rethrowing.
            repository.invalidateCachedEphemeralPresentation()
            throw failure
        }
        // Refresh runs after the transaction, only for retired conversations.
        if (retired.conversations.isNotEmpty()) {
            repository.refreshRetentionPresentation(retired.conversations)
        }
        return retired.count
    }
