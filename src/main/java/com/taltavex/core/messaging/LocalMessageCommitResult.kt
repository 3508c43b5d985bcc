/*
 * Lists the outcomes of committing an incoming message, returned by commitIncomingText and commit.
 */
package com.taltavex.core.messaging

enum class LocalMessageCommitResult {
    COMMITTED,
    ALREADY_PRESENT,
    FAILED,
}
