/*
 * Wraps a SQLCipher SQLiteDatabase behind a small API: statements with or without bind arguments,
 * single-row and list queries mapped through a caller-supplied lambda, and block-scoped
 * transactions. Every statement or query rejects blank SQL before reaching the delegate. Each
 * query closes its cursor before returning.
 */
package com.taltavex.core.database

import android.database.Cursor
import net.zetetic.database.sqlcipher.SQLiteDatabase
import java.io.Closeable

class RavenEncryptedDatabase internal constructor(
    private val delegate: SQLiteDatabase,
) : Closeable {
    val isOpen: Boolean get() = delegate.isOpen

    fun execute(sql: String) {
        require(sql.isNotBlank()) { "SQL must not be blank" }
        delegate.execSQL(sql)
    }

    fun execute(sql: String, bindArgs: Array<out Any?>) {
        require(sql.isNotBlank()) { "SQL must not be blank" }
        delegate.execSQL(sql, bindArgs)
    }

    fun <T> queryOne(
        sql: String,
        selectionArgs: Array<String> = emptyArray(),
        mapper: (Cursor) -> T,
    ): T? {
        require(sql.isNotBlank()) { "SQL must not be blank" }
        // Only the first row is mapped, and an empty result gives null.
        delegate.rawQuery(sql, selectionArgs).use { cursor ->
            return if (cursor.moveToFirst()) mapper(cursor) else null
        }
    }

    fun <T> queryList(
        sql: String,
        selectionArgs: Array<String> = emptyArray(),
        mapper: (Cursor) -> T,
    ): List<T> {
        require(sql.isNotBlank()) { "SQL must not be blank" }
        delegate.rawQuery(sql, selectionArgs).use { cursor ->
            val values = ArrayList<T>(cursor.count.coerceAtLeast(0))
            while (cursor.moveToNext()) values += mapper(cursor)
            return values
        }
    }

    /**
     * If block throws, setTransactionSuccessful is skipped, so endTransaction rolls back; the
     * exception then propagates.
     */
    fun <T> transaction(block: (RavenEncryptedDatabase) -> T): T {
        delegate.beginTransaction()
        try {
            val result = block(this)
            delegate.setTransactionSuccessful()
            return result
        } finally {
            delegate.endTransaction()
        }
    }

    /**
     * Closes the underlying database, so isOpen reports false afterwards.
     */
    override fun close() {
        delegate.close()
    }
}
