/*
 * Tracks the posted call id. A changed or null id clears the old notification first, and a new id
 * is recorded only when post returns true, so a failed post is retried.
 */
package com.taltavex.app

internal class IncomingCallNotificationTracker {
    private var submittedCallId: String? = null

    fun reconcile(
        ringingCallId: String?,
        post: () -> Boolean,
        clear: () -> Unit,
    ) {
        if (submittedCallId != null && submittedCallId != ringingCallId) {
            clear()
            submittedCallId = null
        }
        if (ringingCallId != null && submittedCallId != ringingCallId && post()) {
            submittedCallId = ringingCallId
        }
    }
}
