package com.taltavex.core.network

/**
 * Holds at most one pending attempt; transaction returns whatever its block returns.
 */
interface PendingPublicRegistrationStore {
    fun load(): PublicRegistrationAttempt?
    fun save(attempt: PublicRegistrationAttempt)
    fun clear()
    fun <T> transaction(block: () -> T): T
}
