/*
 * Opens the app database, saves a backend session configuration built from the endpoint, account,
 * device id and bearer token, then closes the database.
 */
package com.taltavex.app

import android.content.Context
import com.taltavex.core.network.BackendSessionConfiguration
import com.taltavex.core.network.SqlCipherBackendSessionStore
import kotlinx.coroutines.CoroutineScope

private class BackendSessionInstaller(
    private val context: Context,
    private val endpointUrl: String,
    private val accountId: String,
    private val deviceId: Int,
    private val bearerToken: ByteArray,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val database = RavenRuntime.openDatabase(context.applicationContext)
        try {
            SqlCipherBackendSessionStore(database).save(
                BackendSessionConfiguration.create(
                    endpointUrl,
                    accountId,
                    deviceId,
                    bearerToken,
                ),
            )
        } finally {
            // This runs in finally, so the database is closed even when building the configuration
            // or saving it throws.
            database.close()
        }
    }
}
