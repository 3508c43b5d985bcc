/*
 * Marks whether a stored snapshot still awaits finalization or is committed.
 */
package com.taltavex.core.messaging

enum class PeerVerificationSnapshotCommitState {
    PENDING_FINALIZATION,
    COMMITTED
}
