/*
 * Builds an inbound message store in which the chat repository and a transactional protocol inbox
 * share one encrypted database, so decryption and commit can run together.
 */
@file:JvmName("AtomicIncomingMessageStoreKt")

package com.taltavex.core.messaging

import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.SqlCipherProtocolStateBackend
import com.taltavex.core.protocol.TransactionalE2eeInbox

fun createSqlCipherInboundMessageStore(
    database: RavenEncryptedDatabase,
    repository: LocalChatRepository,
    localAddress: MessagingDeviceAddress,
    controls: IncomingContentControlReceiver? = null,
): AtomicIncomingMessageStore {
    // Throws IllegalArgumentException unless the repository is the default implementation backed
    // by this same database.
    require(repository is DefaultLocalChatRepository && repository.isBackedBy(database)) {
        "Atomic inbound messages require the same encrypted database as the chat repository"
    }
    require(repository.verificationLocalAccountId == localAddress.accountId.value) {
        "Atomic inbound messages require the repository's local account"
    }
    // Protocol state is persisted through the same database handle.
    return RepositoryAtomicIncomingMessageStore(
        repository,
        TransactionalE2eeInbox.create(SqlCipherProtocolStateBackend(database), localAddress),
        controls,
        localAddress
    )
}
