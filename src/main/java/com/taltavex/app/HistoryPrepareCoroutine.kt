/*
 * Generates a new random transfer key, exports history encrypted under it, and publishes the
 * bytes, the key's text form and a summary. Every state write is gated by current(), so a run that
 * is no longer current leaves the UI untouched.
 */
package com.taltavex.app

import androidx.compose.runtime.MutableState
import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.messaging.HistoryTransferKey
import java.util.concurrent.CancellationException

private class HistoryPrepareCoroutine(
    private val current: () -> Boolean,
    private val language: RavenLanguage,
    private val runtime: RavenRuntime,
    private val allowMissing: Boolean,
    private val preparedState: MutableState<PreparedHistory?>,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            // use closes the key when the block exits, even on exception, so the text form is
            // encoded while the key is still open.
            HistoryTransferKey.random().use { transferKey ->
                val keyText = HistoryTransferKeyText.encode(transferKey)
                val exported = runtime.exportHistory(transferKey, allowMissing)
                if (current()) {
                    preparedState.value = PreparedHistory(
                        bytes = exported.encryptedBytes,
                        keyText = keyText,
                        summary = exported.summary
                    )
                } else {
                    // Nobody will use the export any more, so wipe the encrypted bytes.
                    exported.encryptedBytes.fill(0)
                }
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so it propagates instead of appearing as an error.
            throw cancelled
        } catch (cause: Exception) {
            if (current()) errorState.value = historyFailureMessage(cause, language)
        } finally {
            // The busy flag is cleared in finally, so it resets on success, failure and
            // cancellation, but only for the current run.
            if (current()) busyState.value = false
        }
    }
}
