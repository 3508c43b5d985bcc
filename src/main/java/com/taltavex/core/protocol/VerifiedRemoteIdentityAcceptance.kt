/*
 * Outcomes of accepting a verified remote identity: new, already current, replacing an existing
 * key along with invalidated message ids, or rejected with a code.
 */
package com.taltavex.core.protocol

sealed interface VerifiedRemoteIdentityAcceptance {
    data object AcceptedNew : VerifiedRemoteIdentityAcceptance
    data object AlreadyCurrent : VerifiedRemoteIdentityAcceptance
    data class ReplacedExisting(val invalidatedMessageIds: Set<String>) : VerifiedRemoteIdentityAcceptance
    data class Rejected(val code: String) : VerifiedRemoteIdentityAcceptance
}
