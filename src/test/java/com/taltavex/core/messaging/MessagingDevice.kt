/*
 * Assembles one signed-in device from a single encrypted database. It opens the database, saves a
 * backend session into it, and builds the protocol state backend and the chat repository on top of
 * it. Properties initialize in declaration order, so the database is open before the session is
 * saved and before the backend and repository use it.
 */
package com.taltavex.core.messaging

import com.taltavex.core.database.AndroidDatabaseKeyProtector
import com.taltavex.core.database.DatabaseKeyManager
import com.taltavex.core.database.NoBackupWrappedDatabaseKeyStorage
import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.database.SqlCipherDatabaseFactory
import com.taltavex.core.network.BackendSessionConfiguration
import com.taltavex.core.network.SqlCipherBackendSessionStore
import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.SqlCipherProtocolStateBackend
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/**
 * One signed-in device of the tests: its own encrypted database (SQLCipher stand-in) and session.
 * The test installs the keystore stand-in before the first device is made.
 */
class MessagingDevice(val account: String, deviceId: Int = 1) {
    val address = MessagingDeviceAddress(MessagingAccountId(account), deviceId)
    /**
     * runBlocking is needed because open is a suspend call and a property initializer cannot
     * suspend.
     */
    val database: RavenEncryptedDatabase = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val keys = DatabaseKeyManager(AndroidDatabaseKeyProtector(context), NoBackupWrappedDatabaseKeyStorage(context))
        // The file name combines account and device id, so two devices of one account get separate
        // databases.
        SqlCipherDatabaseFactory(context, keys, "$account-$deviceId.db").open()
    }
    val session: BackendSessionConfiguration =
        BackendSessionConfiguration.create("https://backend.example", account, deviceId, "token-$account".encodeToByteArray())
            .also { SqlCipherBackendSessionStore(database).save(it) }
    val backend = SqlCipherProtocolStateBackend(database)
    /**
     * The cast throws ClassCastException if the factory returns any other repository type.
     */
    val repository = createSqlCipherChatRepository(database, account) as DefaultLocalChatRepository
}
