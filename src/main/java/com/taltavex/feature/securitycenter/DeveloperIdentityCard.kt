/*
 * Renders a developer identity card: a bordered rounded surface holding a gradient column with a
 * localized heading, a clickable website row, a divider, and a role line beside an Instagram
 * button. The card keeps no state of its own. Both taps go straight to the caller's onWebsite and
 * onInstagram lambdas, and each interactive piece carries a test tag. A private canvas helper
 * draws the Instagram glyph from basic shapes scaled to its own size, so the button needs no image
 * asset.
 */
package com.taltavex.feature.securitycenter

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowOutward
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText

/**
 * The caller's modifier is applied only to the outer Surface, and fillMaxWidth and the test tag
 * are chained after it.
 */
@Composable
fun DeveloperIdentityCard(
    onWebsite: () -> Unit,
    onInstagram: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The uk/ru/en variants are resolved by ravenText up front. The result becomes the Instagram
    // glyph's accessible description, because the icon button itself is given no label.
    val instagramOpenLabel = ravenText(
        uk = "Відкрити Instagram",
        ru = "Открыть Instagram",
        en = "Open Instagram",
    )

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("developer-card"),
        color = RavenColors.surface,
        shape = RoundedCornerShape(24.dp),
        border = BorderStroke(1.dp, RavenColors.accent.copy(alpha = 0.22f)),
    ) {
        // background comes before padding, so the gradient also fills the 20dp and 22dp padded
        // margins. The gradient runs diagonally from the default start to the default end and
        // finishes on the surface color, so it blends into the Surface behind it.
        Column(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color(0xFF211C32),
                            Color(0xFF141622),
                            RavenColors.surface,
                        ),
                    ),
                )
                .padding(horizontal = 20.dp, vertical = 22.dp),
        ) {
            Text(
                text = ravenText("РОЗРОБНИК", "РАЗРАБОТЧИК", "DEVELOPER"),
                color = RavenColors.accent,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 2.sp,
            )
            Spacer(Modifier.height(6.dp))
            // BoxWithConstraints supplies maxWidth for the row actually available here, not the
            // screen width. For example, at 300dp wide and font scale 1.5 the arrow is hidden, at
            // 300dp and 1.2 it shows, and at 360dp it shows at any scale.
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // The arrow is shown on wide layouts, and on narrow ones only while the font scale stays below 1.3.
                val showExternalIndicator = maxWidth >= 320.dp || LocalDensity.current.fontScale < 1.3f
                // The whole row is the click target, not just the text. heightIn keeps it at least
                // 48dp tall even when the text is a single short line, and Role.Button lets
                // accessibility services announce it as a button.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clickable(role = Role.Button, onClick = onWebsite)
                        .testTag("developer-website"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    // weight(1f) gives the text all the width the arrow leaves free. The arrow
                    // stays pinned to the end edge, and a long or scaled-up address wraps instead
                    // of pushing the arrow out.
                    Text(
                        text = "developer.example",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = (-0.7).sp,
                        color = RavenColors.text,
                    )
                    if (showExternalIndicator) {
                        // The arrow is decorative, so it has a null description and the row's text
                        // stands as the spoken content.
                        Icon(
                            imageVector = Icons.Outlined.ArrowOutward,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = RavenColors.accent,
                        )
                    }
                }
            }
            Spacer(Modifier.height(17.dp))
            HorizontalDivider(color = RavenColors.accent.copy(alpha = 0.14f))
            Spacer(Modifier.height(18.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Weight lets the role text wrap onto more lines while the button keeps its fixed
                // 48dp square.
                Text(
                    text = "Founder & Product Developer",
                    modifier = Modifier
                        .weight(1f)
                        .testTag("developer-role"),
                    style = MaterialTheme.typography.bodySmall,
                    color = RavenColors.muted,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
                // The fixed 48dp size matches the website row's minimum touch height. The
                // container gets a 5% accent tint, and the border is slightly stronger at 21%.
                OutlinedIconButton(
                    onClick = onInstagram,
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("developer-instagram"),
                    shape = RoundedCornerShape(15.dp),
                    colors = IconButtonDefaults.outlinedIconButtonColors(
                        containerColor = RavenColors.accent.copy(alpha = 0.05f),
                        contentColor = RavenColors.text,
                    ),
                    border = BorderStroke(1.dp, RavenColors.accent.copy(alpha = 0.21f)),
                ) {
                    InstagramMark(description = instagramOpenLabel)
                }
            }
        }
    }
}

/**
 * Draws on a virtual 24-unit grid, where unit is the canvas's smaller side divided by 24. At the
 * 22dp size used here, one unit is about 0.92dp. That gives a rounded square from 2 to 22 units
 * with 6-unit corners, a lens circle of radius 4.7 at the center, and a filled dot at (17.65,
 * 6.35), all but the dot stroked 1.8 units wide.
 */
@Composable
private fun InstagramMark(description: String) {
    // The color is read once during composition and captured by the draw lambda, so all three
    // shapes share the same tint.
    val tint = RavenColors.text
    // Canvas exposes no content description by default, so the semantics modifier is what makes
    // the passed-in label available to accessibility services.
    Canvas(
        modifier = Modifier
            .size(22.dp)
            .testTag("developer-instagram-mark")
            .semantics { contentDescription = description },
        onDraw = {
            val unit = size.minDimension / 24f
            val stroke = Stroke(width = 1.8f * unit)
            drawRoundRect(
                color = tint,
                topLeft = Offset(2f * unit, 2f * unit),
                size = Size(20f * unit, 20f * unit),
                cornerRadius = CornerRadius(6f * unit, 6f * unit),
                style = stroke,
            )
            drawCircle(
                color = tint,
                radius = 4.7f * unit,
                center = Offset(12f * unit, 12f * unit),
                style = stroke,
            )
            drawCircle(
                color = tint,
                radius = 1.25f * unit,
                center = Offset(17.65f * unit, 6.35f * unit),
            )
        },
    )
}
