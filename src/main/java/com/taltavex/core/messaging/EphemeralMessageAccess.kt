/*
 * Contract for ephemeral messages: choosing retention for outgoing ones, issuing and confirming
 * grant registrations, cancelling, listing pending sends, preparing complete fan-out, reconciling
 * and refreshing presentation.
 */
package com.taltavex.core.messaging

import com.taltavex.core.network.OneViewRegistration
import com.taltavex.core.protocol.EphemeralBodyKind
import com.taltavex.core.protocol.EphemeralMessagePolicy

interface EphemeralMessageAccess {
    suspend fun selectionForOutgoing(messageId: String): MessageRetentionSelection?
    suspend fun grantForRegistration(messageId: String): EphemeralGrantRegistration?
    fun markGrantRegistered(expected: EphemeralGrantRegistration, receipt: OneViewRegistration)
    suspend fun cancelOutgoing(messageId: String)
    /**
     * pendingOutgoingMessageIds and reconcile both cap their work with a limit that defaults to
     * 100.
     */
    suspend fun pendingOutgoingMessageIds(limit: Int = 100): List<String>
    /**
     * Not suspending, so prepare runs before this returns. Prepare is a plain callback and cannot
     * suspend.
     */
    fun prepareCompleteFanout(
        messageId: String,
        recipientAccountId: String,
        fullDeviceIds: List<Int>,
        prepare: (EphemeralMessagePolicy, EphemeralBodyKind, ByteArray) -> Unit,
    ): MessageRetentionMetadata
    suspend fun reconcile(limit: Int = 100): Int
    suspend fun refreshPresentation(messageId: String)
}
