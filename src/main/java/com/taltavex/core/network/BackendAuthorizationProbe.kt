/*
 * Bundles a session with its source lease, the issuing store and an atomic epoch reference; it has
 * no behavior beyond a redacted toString.
 */
package com.taltavex.core.network

import java.util.concurrent.atomic.AtomicReference

class BackendAuthorizationProbe internal constructor(
    internal val owner: SqlCipherBackendAuthorizationStore,
    internal val source: BackendAuthorizationLease,
    internal val epoch: AtomicReference<BackendAuthorizationEpoch>,
    val authorization: BackendAuthorizationSession,
) {
    override fun toString(): String = "BackendAuthorizationProbe([REDACTED])"
}
