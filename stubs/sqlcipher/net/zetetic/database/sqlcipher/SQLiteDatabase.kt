/*
 * STAND-IN for sqlcipher-android's SQLiteDatabase, SQLiteConnection and SQLiteDatabaseHook: the
 * native SQLCipher library cannot load on this JVM. The work goes to android.database.sqlite
 * (Robolectric runs real SQLite). The key is taken and NOT used for encryption: the database file
 * is plain SQLite, and a wrong key is not detected. The hook still runs around the keying step.
 */
package net.zetetic.database.sqlcipher

import android.database.Cursor
import android.database.DatabaseErrorHandler
import android.os.CancellationSignal
import java.io.File
import android.database.sqlite.SQLiteDatabase as PlainDatabase

class SQLiteDatabase private constructor(private val delegate: PlainDatabase) {
    val isOpen: Boolean get() = delegate.isOpen

    fun execSQL(sql: String) = delegate.execSQL(sql)

    fun execSQL(sql: String, bindArgs: Array<out Any?>) = delegate.execSQL(sql, bindArgs)

    fun rawQuery(sql: String, selectionArgs: Array<String>): Cursor = delegate.rawQuery(sql, selectionArgs)

    fun beginTransaction() = delegate.beginTransaction()

    fun setTransactionSuccessful() = delegate.setTransactionSuccessful()

    fun endTransaction() = delegate.endTransaction()

    fun close() = delegate.close()

    companion object {
        /** Opens or creates the file; password is ignored (see the top of this file). */
        @JvmStatic
        fun openOrCreateDatabase(
            file: File,
            @Suppress("UNUSED_PARAMETER") password: ByteArray,
            factory: PlainDatabase.CursorFactory?,
            errorHandler: DatabaseErrorHandler?,
            databaseHook: SQLiteDatabaseHook?,
        ): SQLiteDatabase {
            val database = PlainDatabase.openDatabase(file.path, factory, PlainDatabase.CREATE_IF_NECESSARY, errorHandler)
            try {
                val connection = SQLiteConnection(database)
                databaseHook?.preKey(connection)
                databaseHook?.postKey(connection)
            } catch (error: Throwable) {
                database.close()
                throw error
            }
            return SQLiteDatabase(database)
        }
    }
}

/** The connection handed to the hook; statements run on the opened database. */
class SQLiteConnection internal constructor(private val database: PlainDatabase) {
    fun execute(sql: String, bindArgs: Array<Any?>?, cancellationSignal: CancellationSignal?) {
        cancellationSignal?.throwIfCanceled()
        database.execSQL(sql, bindArgs ?: emptyArray())
    }
}

interface SQLiteDatabaseHook {
    fun preKey(connection: SQLiteConnection)

    fun postKey(connection: SQLiteConnection)
}
