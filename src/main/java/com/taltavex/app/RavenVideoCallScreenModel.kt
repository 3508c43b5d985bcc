/*
 * Holds the display state for a video call screen as one immutable data class value, so copy()
 * with changed fields gives each new state, and only peerName and status lack defaults.
 */
package com.taltavex.app

import androidx.compose.ui.graphics.Color
import com.taltavex.core.designsystem.RavenColors

data class RavenVideoCallScreenModel(
    val peerName: String,
    val peerAccountId: String? = null,
    val trustLabel: String? = null,
    val trustDetails: String? = null,
    val trustColor: Color = RavenColors.warning,
    val status: String,
    val duration: String? = null,
    val mediaVisible: Boolean = false,
    val cameraAvailable: Boolean = false,
    val cameraSwitching: Boolean = false,
    val frontFacing: Boolean? = null,
    val muted: Boolean = false,
    val speaker: Boolean = false,
    val interrupted: Boolean = false,
    val localTestBuild: Boolean = false,
)
