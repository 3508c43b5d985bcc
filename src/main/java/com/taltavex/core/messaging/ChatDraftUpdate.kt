package com.taltavex.core.messaging

/** Outcome of a draft change. */
enum class ChatDraftUpdate {
    UPDATED,
    MESSAGE_TOO_LONG,
    /**
     * Returned before any state changes, so the previous draft stays intact.
     */
    DRAFT_BUDGET_FULL,
    CLOSED
}
