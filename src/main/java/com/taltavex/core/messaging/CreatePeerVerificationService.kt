/*
 * Builds a DefaultPeerVerificationService from its parts: an identity store and a snapshot store
 * that share one protocol backend, a chat-state sink over the encrypted database tied to the local
 * account id, and an evidence validator. One nowEpochMillis clock feeds both the validator and the
 * service, so a test can fix time for both at once. The JvmName makes the function visible to Java
 * as a member of PeerVerificationServiceKt.
 */
@file:JvmName("PeerVerificationServiceKt")

package com.taltavex.core.messaging

import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.network.DefaultE2eeDeviceDirectoryRepository
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.ProtocolStateBackend
import com.taltavex.core.protocol.createPersistentVerificationIdentityStore

internal fun createPeerVerificationService(
    database: RavenEncryptedDatabase,
    protocolBackend: ProtocolStateBackend,
    repository: LocalChatRepository,
    directoryRepository: DefaultE2eeDeviceDirectoryRepository,
    localAddress: MessagingDeviceAddress,
    serializer: MessagingProtocolSerializer,
    nowEpochMillis: () -> Long = System::currentTimeMillis
): PeerVerificationService {
    val identityStore =
        createPersistentVerificationIdentityStore(protocolBackend)

    val snapshotStore =
        PeerVerificationSnapshotStore(protocolBackend)

    val chatStateSink =
        DefaultVerificationChatStateSink(
            backend = SqlCipherChatStoreBackend(database),
            repository = repository,
            localAccountId = localAddress.accountId.value
        )

    val validator =
        PeerVerificationEvidenceValidator(
            nowEpochMillis = nowEpochMillis
        )

    return DefaultPeerVerificationService(
        repository = repository,
        directoryLoader = directoryRepository::loadActiveDeviceBundles,
        identityStore = identityStore,
        snapshotStore = snapshotStore,
        chatStateSink = chatStateSink,
        localAddress = localAddress,
        evidenceValidator = validator,
        nowEpochMillis = nowEpochMillis,
        serializer = serializer
    )
}
