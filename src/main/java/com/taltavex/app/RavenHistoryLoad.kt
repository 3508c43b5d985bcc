/*
 * Reads one stored history archive by id and publishes it to Compose state. It uses the same
 * current-request gating, cancellation rethrow and localized error handling as the import path.
 */
package com.taltavex.app

import androidx.compose.runtime.MutableState

import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.messaging.HistoryTransferArchive

import java.util.concurrent.CancellationException

internal suspend fun loadHistoryArchive(
    runtime: RavenRuntime,
    id: String,
    current: () -> Boolean,
    language: RavenLanguage,
    archive: MutableState<HistoryTransferArchive?>,
    conversationId: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        val loaded = runtime.readHistoryArchive(id)
        // UI state is only updated while this request is still the current one.
        if (current()) {
            archive.value = loaded
            // Any previously selected conversation is dropped, so the newly loaded archive opens
            // with none selected.
            conversationId.value = null
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        if (current()) error.value = historyFailureMessage(cause, language)
    } finally {
        if (current()) busy.value = false
    }
}
