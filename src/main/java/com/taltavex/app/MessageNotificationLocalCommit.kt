package com.taltavex.app

import com.taltavex.core.messaging.ConversationSummary

/**
 * Runs [sync] and afterwards notifies every conversation whose unread count grew,
 * even when the sync itself failed. Notification failures are attached to the sync failure.
 */
internal suspend fun <T> syncMessagesAndNotifyLocalUnread(
    summaries: () -> List<ConversationSummary>,
    sync: suspend () -> T,
    notify: (ConversationSummary, Int) -> Unit,
): T {
    val unreadBefore = summaries().associate { it.conversationId to it.notificationUnreadCount }
    var syncFailure: Throwable? = null
    try {
        return sync()
    } catch (failure: Throwable) {
        syncFailure = failure
        throw failure
    } finally {
        var notificationFailure: Throwable? = null

        fun retainFailure(failure: Throwable) {
            val first = notificationFailure
            if (first == null) notificationFailure = failure
            else if (first !== failure) first.addSuppressed(failure)
        }

        try {
            summaries().forEach { summary ->
                val before = unreadBefore[summary.conversationId] ?: 0
                if (summary.notificationUnreadCount > before) {
                    try {
                        notify(summary, summary.notificationUnreadCount - before)
                    } catch (failure: Throwable) {
                        retainFailure(failure)
                    }
                }
            }
        } catch (failure: Throwable) {
            retainFailure(failure)
        }
        notificationFailure?.let { failure ->
            if (syncFailure == null) throw failure
            else if (syncFailure !== failure) syncFailure.addSuppressed(failure)
        }
    }
}
