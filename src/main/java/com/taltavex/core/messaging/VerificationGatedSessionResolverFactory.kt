/*
 * Builds the end-to-end encrypted session resolver so that each recipient device set passes a
 * verification trust check before sessions are resolved. The authorizer factory joins a snapshot
 * store and a persistent identity store, both built on the protocol backend, with a chat-state
 * sink that writes through the encrypted database. The resolver factory calls that authorizer for
 * every device set. It turns the authorizer's three-way result into a proceed-or-reject decision
 * for the directory-backed resolver. It also passes a callback that records in chat state when a
 * peer's identity key changes.
 */
package com.taltavex.core.messaging

import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.network.DefaultE2eeDeviceDirectoryRepository
import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.ProtocolStateBackend
import com.taltavex.core.protocol.TransactionalE2eeOutbox
import com.taltavex.core.protocol.createPersistentVerificationIdentityStore

/**
 * The chat-state sink is keyed by the account id taken from localAddress, so trust outcomes are
 * recorded against the local account.
 */
fun createPeerDeviceSetTrustAuthorizer(
    database: RavenEncryptedDatabase,
    protocolBackend: ProtocolStateBackend,
    repository: LocalChatRepository,
    localAddress: MessagingDeviceAddress
): PeerDeviceSetTrustAuthorizer {
    val snapshotStore = PeerVerificationSnapshotStore(protocolBackend)
    return ExactVerificationRecipientTrustGate(
        repository = repository,
        snapshotStore = snapshotStore,
        identityStore = createPersistentVerificationIdentityStore(protocolBackend),
        chatStateSink = DefaultVerificationChatStateSink(
            backend = SqlCipherChatStoreBackend(database),
            repository = repository,
            localAccountId = localAddress.accountId.value
        ),
        localAddress = localAddress
    )
}

internal fun createVerificationGatedSessionResolver(
    database: RavenEncryptedDatabase,
    protocolBackend: ProtocolStateBackend,
    repository: LocalChatRepository,
    directoryRepository: DefaultE2eeDeviceDirectoryRepository,
    outbox: TransactionalE2eeOutbox,
    localAddress: MessagingDeviceAddress,
    serializer: MessagingProtocolSerializer,
): DirectoryBackedE2eeSessionResolver {
    val authorizer = createPeerDeviceSetTrustAuthorizer(
        database = database,
        protocolBackend = protocolBackend,
        repository = repository,
        localAddress = localAddress
    )
    // Only an explicit rejection blocks the device set; unverified peers proceed.
    val gate = RecipientDeviceSetTrustGate { recipientAccountId: String, devices: List<RecipientDeviceKeyBundle>, revision: String ->
        when (val decision = authorizer.authorize(recipientAccountId, devices, revision)) {
            // Both Verified and Unverified map to Proceed. A Rejected result passes its code and
            // permanent flag through unchanged, which lets the resolver tell a lasting block from
            // one that may clear later.
            PeerDeviceSetTrustAuthorization.Unverified,
            is PeerDeviceSetTrustAuthorization.Verified -> RecipientDeviceSetTrustDecision.Proceed
            is PeerDeviceSetTrustAuthorization.Rejected -> RecipientDeviceSetTrustDecision.Reject(
                decision.code,
                decision.permanent
            )
        }
    }
    // Each identity-change callback builds a new sink over a new database-backed chat store. The
    // timestamp is clamped to at least 1, so a clock reading of 0 or below is stored as 1.
    return DirectoryBackedE2eeSessionResolver(
        directoryRepository = directoryRepository,
        outbox = outbox,
        trustGate = gate,
        serializer = serializer,
        identityChanged = { peerAccountId ->
            DefaultVerificationChatStateSink(
                backend = SqlCipherChatStoreBackend(database),
                repository = repository,
                localAccountId = localAddress.accountId.value
            ).markPeerKeyChanged(
                peerAccountId = peerAccountId,
                reason = VerificationKeyChangeReason.SIGNAL_IDENTITY_CHANGED,
                eventAtEpochMillis = System.currentTimeMillis().coerceAtLeast(1L)
            )
        }
    )
}
