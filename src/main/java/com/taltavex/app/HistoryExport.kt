/*
 * Runs one history export under a fresh random key, and publishes the encrypted archive, the key's
 * text form and a summary to Compose state only while current() still reports the request as live.
 */
package com.taltavex.app

import androidx.compose.runtime.MutableState
import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.messaging.HistoryTransferKey
import java.util.concurrent.CancellationException

private suspend fun runHistoryExport(
    current: () -> Boolean,
    language: RavenLanguage,
    runtime: RavenRuntime,
    id: String,
    prepared: MutableState<PreparedHistory?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // use closes the key when the block exits, whether or not the export succeeds.
        HistoryTransferKey.random().use { key ->
            val encoded = HistoryTransferKeyText.encode(key)
            val exported = runtime.exportHistoryArchive(id, key)
            if (current()) {
                prepared.value = PreparedHistory(exported.encryptedBytes, encoded, exported.summary)
            } else {
                // The result is no longer wanted, so wipe the encrypted archive
                exported.encryptedBytes.fill(0)
            }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that it ends the coroutine and never shows up as an export
        // error.
        throw error
    } catch (exception: Exception) {
        if (current()) error.value = historyFailureMessage(exception, language)
    } finally {
        // A run that is no longer current leaves the busy flag untouched.
        if (current()) busy.value = false
    }
}
