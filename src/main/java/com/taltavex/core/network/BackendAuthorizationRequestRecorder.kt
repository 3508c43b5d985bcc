package com.taltavex.core.network

/**
 * Durable recorder used by an attempt to persist the auth-required pause and to run
 * work only while its generation is still current.
 */
interface BackendAuthorizationRequestRecorder {
    /**
     * A throw from either method invalidates the attempt's session and becomes
     * BackendAuthorizationPersistenceException.
     */
    suspend fun recordRequired(): Boolean
    suspend fun runIfCurrent(block: () -> Boolean): Boolean
}
