/*
 * Shared Compose pieces drawn from the RavenColors palette and the Material typography: a header
 * row, an accented primary button, an initials avatar and a vector brand mark. None of them hold
 * state, so the same parameters always draw the same output. Each one that takes a modifier
 * applies the caller's modifier first and adds its own size, background or padding after it, so
 * callers set the outer layout while the component keeps its look.
 */
package com.taltavex.core.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Back uses the auto-mirrored arrow, so it flips to point the other way in right-to-left layouts.
 */
object RavenIcons {
    val Back: ImageVector = Icons.AutoMirrored.Filled.ArrowBack
}

/**
 * A screen's top bar: the optional navigation slot, then the optional eyebrow, the title and the
 * optional subtitle, then the actions at the end.
 */
@Composable
fun RavenScreenHeader(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    navigation: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    eyebrow: String? = null,
) {
    // Width, background and padding are chained after the caller's modifier, so they apply inside
    // whatever outer layout the caller sets.
    Row(
        modifier = modifier.fillMaxWidth().background(RavenColors.background).padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        navigation?.invoke()
        // weight(1f) gives the text column all the width left over after navigation and actions,
        // so only the title, which is capped at one line with an ellipsis, gives way when space
        // runs short.
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            if (eyebrow != null) {
                Text(eyebrow, color = RavenColors.accent, style = MaterialTheme.typography.labelSmall)
            }
            Text(
                title,
                color = RavenColors.text,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(subtitle, color = RavenColors.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        actions()
    }
}

/**
 * A primary action button that inverts the theme: accent fill with a background-colored label, and
 * a 52 dp height added after the caller's modifier.
 */
@Composable
fun RavenPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = RavenColors.accent,
            contentColor = RavenColors.background,
        ),
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * A circle with the initials of up to the first two words of name, e.g. "Olena Koval" gives "OK";
 * a blank name shows "?".
 */
@Composable
fun RavenAvatar(name: String, size: Dp, modifier: Modifier = Modifier) {
    // Runs of whitespace separate words and empty pieces are dropped: "  ana  maria lee " gives
    // ana, maria, lee, and the first two give "AM". A blank name splits to one empty piece, which
    // the filter removes, so ifEmpty yields "?".
    val initials = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.first().uppercase() }
        .ifEmpty { "?" }
    Box(
        modifier = modifier.size(size).background(RavenColors.accentContainer, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The font size scales with the circle: a 40 dp avatar gets 40 × 0.36 = 14.4 sp initials.
        Text(initials, color = RavenColors.text, fontSize = (size.value * .36f).sp)
    }
}

/** The RAVEN mark: a ring around a raven's head in profile, drawn in color. */
@Composable
fun RavenBrandMark(modifier: Modifier = Modifier, color: Color = RavenColors.accent) {
    Canvas(modifier) {
        // Every coordinate below is a fraction of the shorter side, so the mark keeps its
        // proportions at any size.
        val side = size.minDimension
        val ring = side * .06f
        // Half the stroke width is taken off the radius so that the stroke's outer edge meets the
        // side: a side of 100 gives ring 6 and radius 47, so the outer edge sits at 50.
        drawCircle(color, radius = side / 2 - ring / 2, style = Stroke(ring))
        val head = Path().apply {
            moveTo(side * .30f, side * .66f)
            lineTo(side * .36f, side * .40f)
            lineTo(side * .52f, side * .28f)
            lineTo(side * .66f, side * .34f)
            lineTo(side * .78f, side * .44f)
            lineTo(side * .62f, side * .48f)
            lineTo(side * .56f, side * .70f)
            close()
        }
        drawPath(head, color)
        // A small dot in the background color is drawn over the filled head, so it shows as a hole
        // in that shape.
        drawCircle(RavenColors.background, radius = side * .03f, center = Offset(side * .56f, side * .37f))
    }
}
