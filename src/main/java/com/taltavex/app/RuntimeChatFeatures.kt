/*
 * Builds group chat and direct-chat social services on shared encrypted storage and one protocol
 * backend, each with its own outbox, verification-gated session resolver and delivery engine.
 * Callers get a layered repository, an incoming receiver that offers each decrypted envelope to
 * groups first and to social second, and a sender wrapper that routes group conversation ids to
 * the group service. Once activated, a refresh loop and two drainer loops run in one supervised IO
 * scope, and the services wake the drainers early through conflated channels. Shutdown must call
 * stopWorkersAndJoin before closeServicesAfterDrain, and abort runs both in that order even when
 * stopping fails.
 */
package com.taltavex.app

import android.content.Context
import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.messaging.ChatMessageStatus
import com.taltavex.core.messaging.ChatReplyReference
import com.taltavex.core.messaging.DirectChatSocialService
import com.taltavex.core.messaging.DurableOutgoingTextSender
import com.taltavex.core.messaging.GroupAwareChatRepository
import com.taltavex.core.messaging.GroupChatService
import com.taltavex.core.messaging.IncomingCallPrivacyDecision
import com.taltavex.core.messaging.IncomingContentControlReceiver
import com.taltavex.core.messaging.LocalChatMessage
import com.taltavex.core.messaging.LocalChatRepository
import com.taltavex.core.messaging.LocalPrivacyControls
import com.taltavex.core.messaging.MessageRetentionSelection
import com.taltavex.core.messaging.MessagingProtocolSerializer
import com.taltavex.core.messaging.OutgoingMessageResult
import com.taltavex.core.messaging.SecureAttachment
import com.taltavex.core.messaging.SocialAwareChatRepository
import com.taltavex.core.messaging.SqlCipherChatSocialMessageLookup
import com.taltavex.core.messaging.createVerificationGatedSessionResolver
import com.taltavex.core.messaging.isGroupConversation
import com.taltavex.core.network.AuthenticatedRavenBackendApi
import com.taltavex.core.network.BackendAuthorizationSession
import com.taltavex.core.network.DefaultE2eeDeviceDirectoryRepository
import com.taltavex.core.network.SecureMessageDeliveryEngine
import com.taltavex.core.protocol.CiphertextQueueDomain
import com.taltavex.core.protocol.EncryptedDeviceEnvelope
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.ProtocolStateBackend
import com.taltavex.core.protocol.TransactionalE2eeOutbox
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

internal class RuntimeChatFeatures(
    private val context: Context,
    database: RavenEncryptedDatabase,
    backend: ProtocolStateBackend,
    private val localAddress: MessagingDeviceAddress,
    direct: LocalChatRepository,
    directory: DefaultE2eeDeviceDirectoryRepository,
    api: AuthenticatedRavenBackendApi,
    serializer: MessagingProtocolSerializer,
    authorization: BackendAuthorizationSession,
    private val operations: RuntimeOperationGate,
    privacy: LocalPrivacyControls?,
    private val networkAllowed: () -> Boolean,
) {
    /**
     * A SupervisorJob keeps one failing loop from cancelling its siblings, and cancelling it stops
     * every loop in the scope at once.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + job)
    /**
     * A conflated channel holds at most one pending signal, so a burst of trySend calls from a
     * service causes a single extra drain pass and never suspends the sender.
     */
    private val groupWake = Channel<Unit>(Channel.CONFLATED)
    private val socialWake = Channel<Unit>(Channel.CONFLATED)
    /**
     * Set only after both services have activated, and read by refreshAfterIncoming to refuse work
     * before that point.
     */
    @Volatile private var activated = false
    /**
     * Only takes effect if set before activate runs, because activate reads it once.
     */
    private var resumeOnActivate = false
    /**
     * Separate queue domains keep group ciphertext and social control ciphertext in distinct
     * queues, each drained by the delivery engine built on its own queue.
     */
    private val groupOutbox: TransactionalE2eeOutbox = TransactionalE2eeOutbox.create(
        backend,
        localAddress,
        domain = CiphertextQueueDomain.GROUP_CHAT,
    )
    private val socialOutbox: TransactionalE2eeOutbox = TransactionalE2eeOutbox.create(
        backend,
        localAddress,
        domain = CiphertextQueueDomain.SOCIAL_CONTROL,
    )
    val groups = GroupChatService(
        state = backend,
        localAddress = localAddress,
        outbox = groupOutbox,
        sessionResolver = createVerificationGatedSessionResolver(
            database,
            backend,
            direct,
            directory,
            groupOutbox,
            localAddress,
            serializer,
        ),
        serializer = serializer,
        deliveryEngine = SecureMessageDeliveryEngine(
            groupOutbox.queue(),
            api,
            authorization = authorization,
        ),
        canAccessConversation = { peer ->
            privacy?.mayCommunicateWith(peer) ?: true
        },
        canHandleCalls = { peer ->
            privacy == null || privacy.incomingDecision(peer) == IncomingCallPrivacyDecision.ALLOW
        },
        canSendReceipt = { peer, read ->
            privacy?.mayShareReceipt(peer, read) ?: true
        },
        messageIsAlive = { messageId ->
            database.queryOne(
                "SELECT message_id FROM raven_messages WHERE message_id = ?",
                arrayOf(messageId),
            ) { true } == true
        },
        onWorkAvailable = { groupWake.trySend(Unit) },
    )
    val social = DirectChatSocialService(
        backend = backend,
        localAddress = localAddress,
        outbox = socialOutbox,
        resolver = createVerificationGatedSessionResolver(
            database,
            backend,
            direct,
            directory,
            socialOutbox,
            localAddress,
            serializer,
        ),
        serializer = serializer,
        delivery = SecureMessageDeliveryEngine(
            socialOutbox.queue(),
            api,
            authorization = authorization,
        ),
        lookup = SqlCipherChatSocialMessageLookup(database),
        mayCommunicateWith = { peer -> privacy?.mayCommunicateWith(peer) ?: true },
        onWorkAvailable = { socialWake.trySend(Unit) },
    )
    /**
     * Layers are direct, then group-aware, then social-aware; both wrappers share scope, so
     * cancelling job also stops their work before stopAndJoin runs.
     */
    private val publicRepository = SocialAwareChatRepository(
        delegate = GroupAwareChatRepository(direct, groups, scope),
        social = social,
        scope = scope,
    )
    val repository: LocalChatRepository get() = publicRepository
    val receiver: IncomingContentControlReceiver = object : IncomingContentControlReceiver {
        // The short-circuit means social sees an envelope only when groups returned false, and
        // false from both tells the caller nothing here handled it.
        override fun processInCurrentTransaction(envelope: EncryptedDeviceEnvelope, plaintext: ByteArray): Boolean =
            groups.processInCurrentTransaction(envelope, plaintext) ||
                social.processInCurrentTransaction(envelope, plaintext)

        // Runs after the surrounding transaction commits, so each service can act on what
        // processInCurrentTransaction staged.
        override fun onCommitted() {
            groups.onCommitted()
            social.onCommitted()
        }
    }

    fun resumeAuthorizationAfterActivation() {
        resumeOnActivate = true
    }

    /**
     * The order matters: services activate, paused authorization is optionally resumed, and the
     * flag is set before the first refresh, because refreshAfterIncoming returns early while the
     * flag is false.
     */
    suspend fun activate() {
        if (activated) return
        groups.activate()
        social.activate()
        if (resumeOnActivate) {
            groups.resumeAuthorizationPaused(localAddress)
            social.resumeAuthorizationPaused(localAddress)
        }
        activated = true
        refreshAfterIncoming()
        // This loop refreshes about once a second through the operation gate; quietly swallows
        // failures, so one bad refresh does not end it.
        scope.launch {
            while (isActive) {
                quietly { refreshAfterIncoming() }
                delay(1_000)
            }
        }
        launchDrainer(groupWake) { groups.drainControls() }
        launchDrainer(socialWake) { social.drainControls() }
    }

    /**
     * Safe to call before activation because it does nothing until then, and invitation
     * notifications are rebuilt from the current group state after both refreshes.
     */
    suspend fun refreshAfterIncoming() {
        if (!activated) return
        groups.refresh()
        social.refresh()
        RavenGroupInvitationNotifications.update(context, groups.state.value)
    }

    /**
     * Each pass drains and then waits up to 1500 ms for a wake signal; a signal arriving 200 ms
     * into the wait starts the next drain at 200 ms. While the network is disallowed the drain is
     * skipped, but the wait still paces the loop.
     */
    private fun launchDrainer(wake: Channel<Unit>, drain: suspend () -> Unit) = scope.launch {
        while (isActive) {
            quietly { if (networkAllowed()) drain() }
            withTimeoutOrNull(1_500) { wake.receive() }
        }
    }

    // Runs the block only while the operation gate is open; failures other than cancellation are ignored.
    private suspend fun quietly(block: suspend () -> Unit) {
        // Cancellation is rethrown so cancelling job still ends the loops that use this helper.
        try {
            operations.runIfOpen(block)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }

    /**
     * Every member not overridden here is delegated unchanged to direct.
     */
    fun sender(direct: DurableOutgoingTextSender, unavailableCode: () -> String): DurableOutgoingTextSender =
        object : DurableOutgoingTextSender by direct {
            // The id passed to deliverQueued comes from the message enqueueText returns, so
            // routing follows whichever service stored it.
            override suspend fun sendText(conversationId: String, text: String): OutgoingMessageResult {
                val id = UUID.randomUUID().toString()
                val enqueued = enqueueText(id, conversationId, text)
                return deliverQueued(enqueued.id)
            }

            override suspend fun enqueueText(
                messageId: String,
                conversationId: String,
                text: String,
            ): LocalChatMessage = if (isGroupConversation(conversationId)) {
                groups.enqueueText(messageId, conversationId, text)
            } else {
                direct.enqueueText(messageId, conversationId, text)
            }

            override suspend fun enqueueReplyText(
                messageId: String,
                conversationId: String,
                text: String,
                reference: ChatReplyReference,
            ): LocalChatMessage = if (isGroupConversation(conversationId)) {
                groups.enqueueText(messageId, conversationId, text, reference)
            } else {
                // The reply reference is staged with the social service under the same message id
                // before the direct text is enqueued.
                social.stageReply(messageId, conversationId, reference)
                direct.enqueueText(messageId, conversationId, text)
            }

            override suspend fun enqueueEphemeralText(
                messageId: String,
                conversationId: String,
                text: String,
                selection: MessageRetentionSelection,
            ): LocalChatMessage {
                // error throws an IllegalStateException with this code, so group conversations
                // never reach the direct ephemeral path.
                if (isGroupConversation(conversationId)) error("GROUP_DISAPPEARING_MESSAGES_UNAVAILABLE")
                return direct.enqueueEphemeralText(messageId, conversationId, text, selection)
            }

            override suspend fun enqueueEphemeralAttachment(
                messageId: String,
                conversationId: String,
                attachment: SecureAttachment,
                selection: MessageRetentionSelection,
            ): LocalChatMessage {
                if (isGroupConversation(conversationId)) error("GROUP_DISAPPEARING_MESSAGES_UNAVAILABLE")
                return direct.enqueueEphemeralAttachment(messageId, conversationId, attachment, selection)
            }

            // A message found in the group service is handled here, and any other message goes to
            // direct. With the network off, a group message already at SERVER_ACCEPTED, DELIVERED
            // or READ reports ServerAccepted, and any other status reports RetryPending with the
            // caller-supplied code.
            override suspend fun deliverQueued(messageId: String): OutgoingMessageResult {
                val group = groups.message(messageId)
                if (group != null) {
                    return if (networkAllowed()) groups.retryMessage(messageId)
                    else if (group.status in setOf(
                            ChatMessageStatus.SERVER_ACCEPTED,
                            ChatMessageStatus.DELIVERED,
                            ChatMessageStatus.READ,
                        )
                    ) OutgoingMessageResult.ServerAccepted(messageId, 0)
                    else OutgoingMessageResult.RetryPending(messageId, unavailableCode())
                }
                return direct.deliverQueued(messageId)
            }
        }

    /**
     * The job is cancelled and joined first so no loop touches the repository while it stops, and
     * notifications are cleared only if activate ever completed.
     */
    suspend fun stopWorkersAndJoin() {
        job.cancelAndJoin()
        publicRepository.stopAndJoin()
        if (activated) RavenGroupInvitationNotifications.clear(context)
    }

    /**
     * Services close before the wake channels; after this, a trySend from a service fails without
     * throwing.
     */
    fun closeServicesAfterDrain() {
        groups.close()
        social.close()
        groupWake.close()
        socialWake.close()
    }

    /**
     * closeServicesAfterDrain runs whether or not stopping succeeds, and any failure from stopping
     * is rethrown after cleanup.
     */
    suspend fun abort() {
        try {
            stopWorkersAndJoin()
        } catch (error: Throwable) {
            closeServicesAfterDrain()
            throw error
        }
        closeServicesAfterDrain()
    }
}
