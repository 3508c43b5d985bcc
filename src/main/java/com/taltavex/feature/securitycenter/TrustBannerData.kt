package com.taltavex.feature.securitycenter

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so only code in this file can create or read it.
 */
private data class TrustBannerData(
    val title: String,
    val body: String,
    val color: Color,
    val icon: ImageVector,
)
