/*
 * Imports a history archive from a document URI with a transfer key, then reloads the archive list
 * and reports the outcome through Compose state holders. The runtime gets a lambda that opens the
 * stream rather than an open stream. Every state write is gated on current(), so a request
 * replaced by a newer one changes nothing visible. Failures become a localized error message,
 * while cancellation passes through unchanged.
 */
package com.taltavex.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.messaging.HistoryTransferArchiveSummary
import com.taltavex.core.messaging.HistoryTransferKey

import java.io.IOException
import java.util.concurrent.CancellationException

internal suspend fun importHistoryArchive(
    key: HistoryTransferKey,
    current: () -> Boolean,
    language: RavenLanguage,
    runtime: RavenRuntime,
    context: Context,
    uri: Uri,
    archives: MutableState<List<HistoryTransferArchiveSummary>>,
    importKey: MutableState<String>,
    importUri: MutableState<Uri?>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        key.use {
            val receipt = runtime.importHistoryDocument(
                {
                    // A null from the content resolver becomes an IOException, which lands in the
                    // generic catch below and is shown as a localized error.
                    context.contentResolver.openInputStream(uri)
                        ?: throw IOException("Document unavailable")
                },
                key
            )
            val loaded = runtime.historyArchives()
            // UI state is only updated while this request is still the current one.
            if (current()) {
                archives.value = loaded
                // Clearing the key text and the chosen URI resets the import form once the import
                // has gone through.
                importKey.value = ""
                importUri.value = null
                notice.value =
                    if (receipt.alreadyImported) {
                        when (language) {
                            RavenLanguage.UKRAINIAN -> "Цей архів уже додано. Дублікатів не створено."
                            RavenLanguage.RUSSIAN, RavenLanguage.ENGLISH -> "This archive is already imported. No duplicates were created."
                        }
                    } else {
                        historySummary(
                            receipt.summary.createdAtEpochMillis,
                            receipt.summary.conversationCount,
                            receipt.summary.messageCount,
                            receipt.summary.missingMediaFileIds.size,
                            language
                        )
                    }
            }
        }
    } catch (cause: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating instead of being shown as an import
        // failure.
        throw cause
    } catch (cause: Exception) {
        if (current()) error.value = historyFailureMessage(cause, language)
    } finally {
        key.close()
        if (current()) busy.value = false
    }
}
