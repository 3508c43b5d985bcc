/*
 * Builds the SQLCipher-backed ephemeral message access only after checking that the database,
 * repository, outbox and captured session all describe one local account and device. It then
 * passes the new access to the repository's attachRetention before returning it.
 */
@file:JvmName("EphemeralMessageAccessKt")

package com.taltavex.core.messaging

import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.network.BackendSessionConfiguration
import com.taltavex.core.protocol.CiphertextQueueDomain
import com.taltavex.core.protocol.TransactionalE2eeOutbox

fun createSqlCipherEphemeralMessageAccess(
    database: RavenEncryptedDatabase,
    repository: LocalChatRepository,
    outbox: TransactionalE2eeOutbox,
    capturedSession: BackendSessionConfiguration,
    timeSource: MessageRetentionTimeSource,
): EphemeralMessageAccess {
    // Each require throws IllegalArgumentException on a mismatch, so nothing is built or attached
    // unless every check passes.
    require(repository is DefaultLocalChatRepository && repository.isBackedBy(database) && outbox.isBackedBy(database))
    require(outbox.domain == CiphertextQueueDomain.MESSAGE)
    // Account ids must agree three ways, and the outbox device must equal the session device.
    require(
        repository.verificationLocalAccountId == capturedSession.accountId &&
            outbox.localAddress.accountId.value == capturedSession.accountId &&
            outbox.localAddress.deviceId == capturedSession.deviceId,
    )
    return SqlCipherEphemeralMessageAccess(
        database = database,
        repository = repository,
        outbox = outbox,
        capturedSession = capturedSession,
        timeSource = timeSource,
    ).also(repository::attachRetention)
}
