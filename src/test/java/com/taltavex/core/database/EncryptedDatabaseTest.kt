/*
 * Exercises database key handling and the SQLCipher-backed database under Robolectric. A new
 * DatabaseKeyManager over the same protector and no-backup storage is built for each step, so
 * reloading acts like a fresh process. The tests check that a wrapped key reloads to the same
 * bytes, and that nothing is created when creation is refused. Losing either the wrapping key or
 * the stored key must fail rather than mint a new key over retained data. Rows must survive a
 * reopen, and a failed transaction must leave no rows behind.
 */
package com.taltavex.core.database

import android.app.Application
import com.taltavex.stubs.keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EncryptedDatabaseTest {
    /**
     * A getter, so each use fetches the current Robolectric application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    private fun keyManager() = DatabaseKeyManager(AndroidDatabaseKeyProtector(context), NoBackupWrappedDatabaseKeyStorage(context))

    /**
     * The key bytes are copied inside useCopy, so the returned array stays valid after use closes
     * the key.
     */
    private fun SecretDatabaseKey.bytes() = use { key -> key.useCopy { it.copyOf() } }

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun wrappedKeyUnwrapsToTheSameKeyAcrossManagers() = runBlocking<Unit> {
        // allowCreate = false on the second manager proves that the same key is unwrapped rather
        // than created again.
        val created = keyManager().loadOrCreate().bytes()
        assertArrayEquals(created, keyManager().loadOrCreate(allowCreate = false).bytes())
        // losing the keystore key leaves the stored key undecryptable, never replaced by a new one
        AndroidDatabaseKeyProtector(context).deleteWrappingKey()
        // Once the wrapping key is deleted, loadOrCreate throws even though creation is allowed.
        assertThrows(DatabaseKeyUnavailableException::class.java) { runBlocking { keyManager().loadOrCreate() } }
    }

    @Test
    fun noKeyIsMintedWhenCreationIsRefused() {
        // With nothing stored yet and creation refused, loading throws instead of returning a key.
        assertThrows(DatabaseKeyUnavailableException::class.java) {
            runBlocking { keyManager().loadOrCreate(allowCreate = false) }
        }
    }

    @Test
    fun openedDatabaseKeepsRowsAcrossReopenAndRollsBackFailedTransactions() = runBlocking<Unit> {
        SqlCipherDatabaseFactory(context, keyManager()).open().use { database ->
            database.execute("CREATE TABLE note(id INTEGER PRIMARY KEY, body TEXT NOT NULL)")
            // The bind values are passed as an array of mixed types, here an Int and a String.
            database.execute("INSERT INTO note(id, body) VALUES(?, ?)", arrayOf(1, "first"))
            // error("abort") throws IllegalStateException inside the transaction, so the insert of
            // row 2 must be rolled back.
            assertThrows(IllegalStateException::class.java) {
                database.transaction { it.execute("INSERT INTO note(id, body) VALUES(?, ?)", arrayOf(2, "lost")); error("abort") }
            }
        }
        // A new factory and key manager reopen the same database, and only row 1 remains.
        SqlCipherDatabaseFactory(context, keyManager()).open().use { database ->
            assertEquals(listOf("first"), database.queryList("SELECT body FROM note ORDER BY id") { it.getString(0) })
            // The id is bound as the string "1" and still matches the integer key.
            assertEquals("first", database.queryOne("SELECT body FROM note WHERE id = ?", arrayOf("1")) { it.getString(0) })
        }
    }

    @Test
    fun retainedDatabaseWithoutItsKeyIsNotReopenedWithANewKey() = runBlocking<Unit> {
        // Opening and closing leaves an encrypted database on disk. destroy() then removes its
        // key, so a later open must refuse rather than create a new key.
        SqlCipherDatabaseFactory(context, keyManager()).open().close()
        keyManager().destroy()
        val error = assertThrows(DatabaseKeyUnavailableException::class.java) {
            runBlocking { SqlCipherDatabaseFactory(context, keyManager()).open() }
        }
        assertEquals("The wrapped RAVEN database key is missing for retained encrypted data", error.message)
    }
}
