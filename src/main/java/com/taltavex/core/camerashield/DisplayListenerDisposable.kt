/*
 * Unregisters a display listener from DisplayManager when Compose disposes the effect that
 * registered it.
 */
package com.taltavex.core.camerashield

import android.hardware.display.DisplayManager
import androidx.compose.runtime.DisposableEffectResult

internal class DisplayListenerDisposable(
    private val displays: DisplayManager,
    private val listener: DisplayManager.DisplayListener,
) : DisposableEffectResult {
    override fun dispose() {
        displays.unregisterDisplayListener(listener)
    }
}
