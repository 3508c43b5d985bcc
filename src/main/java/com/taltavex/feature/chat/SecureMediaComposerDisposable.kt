/*
 * Tears down the secure media composer effect by clearing the picker origin, closing the draft UI
 * handle, unregistering the activity result launcher, and resetting the picker state to null.
 */
package com.taltavex.feature.chat

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.taltavex.core.messaging.PendingMediaDraftStore

private class SecureMediaComposerDisposable(
    private val origin: MediaPickerOrigin<*>,
    private val handle: PendingMediaDraftStore.UiHandle,
    private val registered: ActivityResultLauncher<*>,
    private val picker: MutableState<Any?>
) : DisposableEffectResult {
    override fun dispose() { origin.clear(); handle.close(); registered.unregister(); picker.value = null }
}
