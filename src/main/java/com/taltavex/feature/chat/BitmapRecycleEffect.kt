/*
 * Compose dispose result that recycles the held bitmap, then clears the state so nothing keeps a
 * recycled bitmap.
 */
package com.taltavex.feature.chat

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class BitmapRecycleEffect(private val bitmapDelegate: MutableState<Bitmap?>) : DisposableEffectResult {
    override fun dispose() {
        bitmapDelegate.value?.recycle()
        bitmapDelegate.value = null
    }
}
