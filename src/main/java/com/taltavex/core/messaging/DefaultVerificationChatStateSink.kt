/*
 * Records verification state transitions for a peer conversation. Both public operations pass into
 * one private transition, which builds a security event id and asks the serialized repository to
 * commit state and event together. It then rereads the conversation from the backend to confirm
 * the target state persisted. Construction accepts only a DefaultLocalChatRepository bound to the
 * same non-blank local account id.
 */
package com.taltavex.core.messaging

import java.util.UUID

/**
 * Chat sink for verification state changes.
 *
 * State and the security event are committed through the default serialized
 * chat repository, then the persisted state is checked against the target.
 */
class DefaultVerificationChatStateSink(
    private val backend: ChatStoreBackend,
    repository: LocalChatRepository,
    localAccountId: String,
    private val eventIdFactory: () -> String = { UUID.randomUUID().toString() },
) : VerificationChatStateSink {
    // A cast failure throws IllegalArgumentException at construction, because
    // commitVerificationTransition exists only on DefaultLocalChatRepository and not on the
    // LocalChatRepository interface.
    private val serializedRepository: DefaultLocalChatRepository = repository
        as? DefaultLocalChatRepository
        ?: throw IllegalArgumentException(
            "Verification trust mutations require the default serialized chat repository",
        )

    init {
        require(localAccountId.isNotBlank()) { "Local account id must not be blank" }
        // The blank check runs first, so a blank id fails even if the repository's id is also
        // blank; otherwise the two ids must match exactly.
        require(serializedRepository.verificationLocalAccountId == localAccountId) {
            "Verification repository local-account mismatch"
        }
    }

    override suspend fun markPeerVerified(
        peerAccountId: String,
        eventAtEpochMillis: Long,
    ): Boolean = transition(
        peerAccountId = peerAccountId,
        targetState = ChatVerificationState.VERIFIED,
        eventText = "Identity verified for all active peer devices.",
        eventAtEpochMillis = eventAtEpochMillis,
    )

    override suspend fun markPeerKeyChanged(
        peerAccountId: String,
        reason: VerificationKeyChangeReason,
        eventAtEpochMillis: Long,
    ): Boolean = transition(
        peerAccountId = peerAccountId,
        targetState = ChatVerificationState.KEY_CHANGED,
        eventText = securityEventText(reason),
        eventAtEpochMillis = eventAtEpochMillis,
    )

    private suspend fun transition(
        peerAccountId: String,
        targetState: ChatVerificationState,
        eventText: String,
        eventAtEpochMillis: Long,
    ): Boolean {
        // The prefix namespaces event ids: a factory returning "abc" yields "security:abc". The
        // default factory gives a fresh random UUID on each call.
        val eventId = "security:${eventIdFactory()}"
        val changed = serializedRepository.commitVerificationTransition(
            peerAccountId = peerAccountId,
            targetState = targetState,
            securityEventId = eventId,
            eventText = eventText,
            eventAtEpochMillis = eventAtEpochMillis,
        )
        // The post-commit read throws IllegalStateException if the conversation is missing or its
        // state differs from the target, so a Boolean is returned only once the stored state
        // matches.
        val persisted = backend.conversationByPeer(peerAccountId)
            ?: error("Verification conversation disappeared after commit")
        check(persisted.verificationState == targetState) {
            "Verification state did not persist atomically"
        }
        // The Boolean is the repository's commit result, passed through unchanged.
        return changed
    }

    // The when has no else branch, so adding a VerificationKeyChangeReason constant will not
    // compile until it gets a text here.
    private fun securityEventText(reason: VerificationKeyChangeReason): String = when (reason) {
        VerificationKeyChangeReason.LOCAL_IDENTITY_CHANGED ->
            "Local messaging identity changed. Re-verify this contact."
        VerificationKeyChangeReason.LOCAL_ACCOUNT_CHANGED ->
            "Local verification account changed. Re-verify this contact."
        VerificationKeyChangeReason.LOCAL_DEVICE_CHANGED ->
            "Local verification device changed. Re-verify this contact."
        VerificationKeyChangeReason.REMOTE_IDENTITY_CHANGED ->
            "Contact identity key changed. Re-verify this contact before trusting new messages."
        VerificationKeyChangeReason.REMOTE_DEVICE_SET_CHANGED ->
            "Contact device set changed. Re-verify every active device."
        VerificationKeyChangeReason.VERIFICATION_EVIDENCE_MISSING ->
            "Local verification evidence is missing. Trust was revoked; re-verify this contact."
        VerificationKeyChangeReason.VERIFICATION_EVIDENCE_CORRUPT ->
            "Local verification evidence is invalid. Trust was revoked; re-verify this contact."
        VerificationKeyChangeReason.VERIFICATION_STATE_MISMATCH ->
            "Verification state is inconsistent with local evidence. Trust was revoked; re-verify this contact."
        VerificationKeyChangeReason.SIGNAL_IDENTITY_CHANGED ->
            "Recipient security key changed. Secure send is blocked until the contact is re-verified."
    }
}
