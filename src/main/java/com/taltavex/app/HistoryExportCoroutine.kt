/*
 * Writes an already encrypted history export into a user-chosen document and reports the result
 * through Compose state. Saved, notice, error and busy states change only while current() returns
 * true, and the request is closed however the run ends.
 */
package com.taltavex.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.taltavex.core.designsystem.RavenLanguage
import java.io.IOException
import java.util.concurrent.CancellationException

private class HistoryExportCoroutine(
    private val runtime: RavenRuntime,
    private val request: ExportDocumentRequest,
    private val current: () -> Boolean,
    private val context: Context,
    private val uri: Uri,
    private val savedState: MutableState<Boolean>,
    private val noticeState: MutableState<String?>,
    private val latestLanguage: State<RavenLanguage>,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>
) {
suspend fun run() {
try {
runtime.saveHistoryDocument(
open = {
context.contentResolver.openOutputStream(uri, "w")
?: throw IOException("Document unavailable")
},
encrypted = request.bytes
)
if (current()) {
savedState.value = true
noticeState.value = null
}
} catch (cause: CancellationException) {
// Cancellation is rethrown so it is never shown as a failure.
throw cause
} catch (cause: Exception) {
if (current()) {
errorState.value = historyFailureMessage(cause, latestLanguage.value)
}
} finally {
// Runs on success, failure and cancellation alike.
request.close()
if (current()) busyState.value = false
}
}
}
