/*
 * Outcome of setting up a session: ready, identity changed, or rejected with a text reason.
 */
package com.taltavex.core.protocol

sealed interface SessionEstablishmentResult {
    data object Ready : SessionEstablishmentResult
    data object IdentityChanged : SessionEstablishmentResult
    data class Rejected(val reason: String) : SessionEstablishmentResult
}
