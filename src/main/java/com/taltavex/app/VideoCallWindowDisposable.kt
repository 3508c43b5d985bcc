package com.taltavex.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

// Restores the system bar appearance that was in place before the video call.
internal class VideoCallWindowDisposable(
    private val previousLightStatus: Boolean?,
    private val previousLightNavigation: Boolean?,
    private val controller: WindowInsetsControllerCompat?
) : DisposableEffectResult {
    /**
     * A null previous value leaves that bar unchanged, and a null controller makes this do
     * nothing.
     */
    override fun dispose() {
        previousLightStatus?.let { controller?.isAppearanceLightStatusBars = it }
        previousLightNavigation?.let { controller?.isAppearanceLightNavigationBars = it }
    }
}
