/*
 * Builds a DefaultLocalChatRepository that uses one RavenEncryptedDatabase both for its
 * SqlCipherChatStoreBackend and as encryptedDatabase. Java callers reach it through the
 * LocalChatRepositoryKt class.
 */
@file:JvmName("LocalChatRepositoryKt")

package com.taltavex.core.messaging

import com.taltavex.core.database.RavenEncryptedDatabase

/**
 * By default, both policy lambdas allow every peer and every receipt.
 */
fun createSqlCipherChatRepository(
    database: RavenEncryptedDatabase,
    localAccountId: String,
    mayReceiveFromPeer: (String) -> Boolean = { true },
    mayShareReceipt: (String, Boolean) -> Boolean = { _, _ -> true },
): LocalChatRepository = DefaultLocalChatRepository(
    backend = SqlCipherChatStoreBackend(database),
    localAccountId = localAccountId,
    encryptedDatabase = database,
    mayReceiveFromPeer = mayReceiveFromPeer,
    mayShareReceipt = mayShareReceipt,
)
