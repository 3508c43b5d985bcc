/*
 * Defines the app's dark Material 3 theme: a color scheme mapped from RavenColors, a sans-serif
 * type scale and rounded shapes. All three are fixed private values built when the file loads.
 * RavenTheme hands them to MaterialTheme and then sets the default content color, so anything
 * composed inside it reads them through MaterialTheme and LocalContentColor.
 */
package com.taltavex.core.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every role is set explicitly, so none fall back to the library's dark defaults. Most roles come
 * from RavenColors, and only a few container and inverse colors are literal values. surfaceTint is
 * transparent, so tonal elevation adds no tint over surfaces.
 */
private val RavenScheme = darkColorScheme(
    primary = RavenColors.accent,
    onPrimary = RavenColors.background,
    primaryContainer = RavenColors.accentContainer,
    onPrimaryContainer = RavenColors.text,
    inversePrimary = Color(0xFF6754A6),
    secondary = RavenColors.protected,
    onSecondary = RavenColors.background,
    secondaryContainer = Color(0xFF193A32),
    onSecondaryContainer = RavenColors.protected,
    tertiary = RavenColors.titanium,
    onTertiary = RavenColors.background,
    background = RavenColors.background,
    onBackground = RavenColors.text,
    surface = RavenColors.surface,
    onSurface = RavenColors.text,
    surfaceVariant = RavenColors.elevated,
    onSurfaceVariant = RavenColors.muted,
    surfaceTint = Color.Transparent,
    inverseSurface = RavenColors.text,
    inverseOnSurface = RavenColors.background,
    error = RavenColors.critical,
    onError = RavenColors.background,
    errorContainer = Color(0xFF43232E),
    onErrorContainer = Color(0xFFFFD9DC),
    outline = RavenColors.outline,
    outlineVariant = RavenColors.border.copy(alpha = .65f),
    surfaceBright = RavenColors.surfaceVariant,
    surfaceDim = RavenColors.background,
    surfaceContainer = RavenColors.surface,
    surfaceContainerHigh = RavenColors.elevated,
    surfaceContainerHighest = RavenColors.surfaceVariant,
    surfaceContainerLow = RavenColors.surface,
    surfaceContainerLowest = RavenColors.background,
)

/**
 * Builds a TextStyle from plain numbers read as sp; for example type(16, 24) is 16sp text on a
 * 24sp line, with normal weight and no extra letter spacing.
 */
private fun type(
    size: Int,
    line: Int,
    weight: FontWeight = FontWeight.Normal,
    tracking: Float = 0f,
) = TextStyle(
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = FontFamily.SansSerif,
    letterSpacing = tracking.sp,
    lineHeight = line.sp,
)

/**
 * Large styles get negative tracking and labels get positive tracking: displayLarge is 52sp on a
 * 60sp line with -1.4sp spacing, while labelSmall is 11sp on a 16sp line with +0.2sp.
 */
private val RavenTypography = androidx.compose.material3.Typography(
    displayLarge = type(52, 60, FontWeight.SemiBold, -1.4f),
    displayMedium = type(44, 52, FontWeight.SemiBold, -1.1f),
    displaySmall = type(36, 44, FontWeight.SemiBold, -.8f),
    headlineLarge = type(30, 38, FontWeight.SemiBold, -.5f),
    headlineMedium = type(26, 34, FontWeight.SemiBold, -.4f),
    headlineSmall = type(23, 31, FontWeight.SemiBold, -.3f),
    titleLarge = type(21, 29, FontWeight.SemiBold, -.2f),
    titleMedium = type(16, 24, FontWeight.SemiBold),
    titleSmall = type(14, 21, FontWeight.SemiBold),
    bodyLarge = type(16, 25),
    bodyMedium = type(14, 22),
    bodySmall = type(12, 19),
    labelLarge = type(14, 20, FontWeight.SemiBold, .15f),
    labelMedium = type(12, 18, FontWeight.Medium, .15f),
    labelSmall = type(11, 16, FontWeight.Medium, .2f),
)

/**
 * Corner radii rise from 8dp to 30dp across the size classes that components pick from.
 */
private val RavenShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(30.dp),
)

@Composable
fun RavenTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = RavenScheme, shapes = RavenShapes, typography = RavenTypography) {
        // This is provided inside MaterialTheme, so text and icons without an explicit color use
        // RavenColors.text.
        CompositionLocalProvider(LocalContentColor provides RavenColors.text, content = content)
    }
}
