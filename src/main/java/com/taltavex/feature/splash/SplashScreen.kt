/*
 * Shows a full-screen loading view: a brand mark pulsing in opacity, a title and a tagline
 * centred, and a running progress bar with a label pinned to the bottom. It holds no state apart
 * from one infinite animation, which starts when the composable enters composition and ends when
 * it leaves.
 */
package com.taltavex.feature.splash

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltavex.core.designsystem.RavenBrandMark
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText

@Composable
fun SplashScreen() {
    // The transition has no end, so the pulse keeps running for as long as this screen stays on
    // display; the label only names it in animation tooling.
    val motion = rememberInfiniteTransition(label = "raven-loading")
    // Reverse mode takes opacity from 0.78 to 1 in 1400 ms and back again, so one full pulse lasts
    // 2800 ms and the mark never fades below 0.78.
    val opacity by motion.animateFloat(
        initialValue = 0.78f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_400),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "raven-presence",
    )

    // The background comes before safeDrawingPadding, so the colour fills the area behind the
    // system bars while the content is inset, with 32 dp more padding inside that.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(RavenColors.background)
            .safeDrawingPadding()
            .padding(32.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // align(Center) overrides the Box's TopStart alignment for this column, and widthIn caps
        // it at 360 dp on wide screens.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = 360.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            RavenBrandMark(
                modifier = Modifier
                    .size(128.dp)
                    .alpha(opacity),
                color = RavenColors.accent,
            )
            // spacedBy adds 14 dp on each side of this spacer, so the gap between mark and title
            // is 14 + 12 + 14 = 40 dp.
            Spacer(Modifier.height(12.dp))
            Text(
                text = "RAVEN",
                color = RavenColors.text,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 7.sp,
                style = MaterialTheme.typography.headlineLarge,
            )
            Text(
                text = ravenText(
                    uk = "Твій простір для розмов",
                    ru = "Твоё пространство для разговоров",
                    en = "Your space for conversation",
                ),
                color = RavenColors.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Sits at the bottom centre of the padded area, so it stays 32 dp clear of the
        // safe-drawing insets.
        Column(
            modifier = Modifier.align(Alignment.BottomCenter),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // No progress value is given, so the Material3 indeterminate variant animates by
            // itself.
            LinearProgressIndicator(
                modifier = Modifier
                    .width(88.dp)
                    .height(2.dp),
                color = RavenColors.accent,
                trackColor = RavenColors.border,
            )
            // Uses labelMedium, a smaller style than the tagline, under the progress bar.
            Text(
                text = ravenText(
                    uk = "Відкриваємо RAVEN",
                    ru = "Открываем RAVEN",
                    en = "Opening RAVEN",
                ),
                color = RavenColors.muted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
