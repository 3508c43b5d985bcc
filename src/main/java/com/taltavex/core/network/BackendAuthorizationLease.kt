/*
 * Ties an authorization session to the store, the captured session configuration and the atomic
 * epoch reference it was issued with. isAuthRequired reads the session's state, and
 * isCurrentCredential defers to the store.
 */
package com.taltavex.core.network

import java.util.concurrent.atomic.AtomicReference

class BackendAuthorizationLease internal constructor(
    internal val owner: SqlCipherBackendAuthorizationStore,
    internal val capturedSession: BackendSessionConfiguration,
    internal val epoch: AtomicReference<BackendAuthorizationEpoch>,
    val authorization: BackendAuthorizationSession,
) {
    val isAuthRequired: Boolean
        get() = authorization.isAuthRequired

    suspend fun isCurrentCredential(): Boolean =
        owner.isCurrentCredential(this)

    override fun toString(): String = "BackendAuthorizationLease([REDACTED])"
}
