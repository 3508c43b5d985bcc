/*
 * Keeps a Compose int state in step with the rotation of the display that shows a given view.
 * Display add and remove events are ignored.
 */
package com.taltavex.core.camerashield

import android.hardware.display.DisplayManager
import android.view.Surface
import android.view.View
import androidx.compose.runtime.MutableIntState

internal class DisplayRotationListener(
    private val view: View,
    private val displayRotation: MutableIntState,
) : DisplayManager.DisplayListener {
    override fun onDisplayAdded(displayId: Int) = Unit

    override fun onDisplayRemoved(displayId: Int) = Unit

    override fun onDisplayChanged(displayId: Int) {
        // Only the display that hosts the view updates the rotation.
        if (view.display?.displayId == displayId) {
            // The display is read again here, and if the view has lost its display by then, the
            // rotation falls back to ROTATION_0.
            displayRotation.intValue = view.display?.rotation ?: Surface.ROTATION_0
        }
    }
}
