/*
 * Empties the backend session store kept in the runtime database.
 */
package com.taltavex.app

import android.content.Context
import com.taltavex.core.network.SqlCipherBackendSessionStore

internal suspend fun clearBackendSessionStore(context: Context) {
    val database = RavenRuntime.openDatabase(context.applicationContext)
    try {
        SqlCipherBackendSessionStore(database).clear()
    } finally {
        database.close()
    }
}
