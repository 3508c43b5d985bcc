package com.taltavex.app

import com.taltavex.core.messaging.ChatMessageReceiptService
import com.taltavex.core.messaging.LocalPrivacyAction
import com.taltavex.core.network.BackendAuthorizationSession
import com.taltavex.core.network.BackendAuthorizationState
import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The closed flag is held as a shared AtomicBoolean and read on every networkReady check.
 */
class RavenRuntime internal constructor(
    private val messagingTransportState: MessagingTransportState,
    internal val operations: RuntimeOperationGate,
    internal val mediaDraftOwner: RuntimeMediaDraftOwner,
    private val authorization: BackendAuthorizationSession?,
    private val messageReceipts: ChatMessageReceiptService?,
    internal val closed: AtomicBoolean,
    internal val authorizationState: StateFlow<BackendAuthorizationState>,
) : Closeable {
    /**
     * Read-through view of the draft store's flow, so it always reflects the store's current set.
     */
    internal val retainedMediaDraftConversationIds: StateFlow<Set<String>> get() = mediaDraftOwner.store.retainedConversationIds

    /**
     * False when no authorization session was supplied, so a runtime without one is never held
     * back from networkReady by authorization.
     */
    internal val requiresServerAuthorization: Boolean
        get() = authorization != null && authorization.isAuthRequired

    // Ready only while open, with a ready transport and no pending server authorization.
    internal val networkReady: Boolean
        get() = !closed.get() &&
            messagingTransportState == MessagingTransportState.READY &&
            !requiresServerAuthorization

    suspend fun inviteGroupMember(
        conversationId: String,
        accountId: String,
    ) {
        // Each public action switches to Dispatchers.IO and then runs its block through the shared
        // operations gate, so the block's work stays off the caller's thread.
        withContext(Dispatchers.IO) {
            operations.run {
                inviteGroupMemberBlock(conversationId, accountId)
            }
        }
    }

    suspend fun acceptGroupInvitation(invitationId: UUID) {
        withContext(Dispatchers.IO) {
            operations.run {
                acceptGroupInvitationBlock(invitationId)
            }
        }
    }

    suspend fun declineGroupInvitation(invitationId: UUID) {
        withContext(Dispatchers.IO) {
            operations.run {
                declineGroupInvitationBlock(invitationId)
            }
        }
    }

    suspend fun leaveGroup(conversationId: String) {
        withContext(Dispatchers.IO) {
            operations.run {
                leaveGroupBlock(conversationId)
            }
        }
    }

    suspend fun removeGroupMember(
        conversationId: String,
        address: MessagingDeviceAddress,
    ) {
        withContext(Dispatchers.IO) {
            operations.run {
                removeGroupMemberBlock(conversationId, address)
            }
        }
    }

    suspend fun renameGroup(
        conversationId: String,
        title: String,
    ) {
        withContext(Dispatchers.IO) {
            operations.run {
                renameGroupBlock(conversationId, title)
            }
        }
    }

    suspend fun setMessageReaction(
        conversationId: String,
        messageId: String,
        emoji: String?,
    ) {
        withContext(Dispatchers.IO) {
            operations.run {
                setMessageReactionBlock(conversationId, messageId, emoji)
            }
        }
    }

    /**
     * Unlike the other calls, this uses runIfOpen and stays on the caller's dispatcher. It does
     * nothing when the network is not ready or no receipt service was supplied. networkReady is
     * read inside the gate, not before it.
     */
    internal suspend fun drainMessageReceipts() {
        operations.runIfOpen {
            if (networkReady) {
                messageReceipts?.drain()
            }
        }
    }

    internal suspend fun applyPrivacyAction(action: LocalPrivacyAction) {
        withContext(Dispatchers.IO) {
            operations.run { applyPrivacyActionBlock(action) }
        }
    }

}
