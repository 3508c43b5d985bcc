/*
 * Tears down history-transfer state when its Compose effect leaves composition: it closes both
 * picker owners, unregisters both activity-result launchers and then resets each related state
 * holder.
 */
package com.taltavex.app

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class HistoryTransferDisposable(
    private val exportOrigin: HistoryDocumentPickerOwner<*>,
    private val importOrigin: HistoryDocumentPickerOwner<*>,
    private val export: ActivityResultLauncher<*>,
    private val input: ActivityResultLauncher<*>,
    private val exportPicker: MutableState<Any?>,
    private val importPicker: MutableState<Any?>,
    private val prepared: MutableState<PreparedHistory?>,
    private val importUri: MutableState<Any?>,
    private val importKey: MutableState<String>,
    private val archive: MutableState<Any?>,
    private val mediaFileId: MutableState<Any?>,
) : DisposableEffectResult {
    override fun dispose() {
        exportOrigin.close()
        importOrigin.close()
        export.unregister()
        input.unregister()
        exportPicker.value = null
        importPicker.value = null
        // The prepared archive is closed before the state is nulled, because nulling it first
        // would drop the reference that this line closes.
        prepared.value?.close()
        prepared.value = null
        importUri.value = null
        // importKey holds a non-null String, so it resets to an empty string and not to null.
        importKey.value = ""
        archive.value = null
        mediaFileId.value = null
    }
}
