package com.taltavex.core.designsystem

import androidx.compose.ui.graphics.Color

/**
 * The dark palette behind RavenTheme. Screens read these directly where a Material role does not
 * fit, e.g. protected (verified, encrypted) against warning and critical states.
 */
object RavenColors {
    val background = Color(0xFF0B0C10)
    val surface = Color(0xFF13151B)
    val elevated = Color(0xFF1B1E26)
    val surfaceVariant = Color(0xFF242833)
    val text = Color(0xFFECEEF3)
    val muted = Color(0xFF9A9FAD)
    val border = Color(0xFF2D3240)
    val outline = Color(0xFF4B5263)
    val accent = Color(0xFFB6A5FF)
    val accentContainer = Color(0xFF34295C)
    val protected = Color(0xFF62D5B2)
    val titanium = Color(0xFFA9B1BE)
    val warning = Color(0xFFF2C14E)
    val critical = Color(0xFFFF6B7D)
}
