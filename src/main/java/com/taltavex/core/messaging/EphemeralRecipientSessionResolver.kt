/*
 * Session resolver that runs a block on a peer's admitted snapshot.
 */
package com.taltavex.core.messaging

interface EphemeralRecipientSessionResolver : RecipientE2eeSessionResolver {
    suspend fun <T> withAdmittedRecipientSnapshot(
        peerAccountId: String,
        block: (AdmittedEphemeralRecipientSnapshot) -> T,
    ): T
}
