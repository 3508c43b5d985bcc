package com.taltavex.feature.securitycenter

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taltavex.core.designsystem.RavenColors

/**
 * Status card; `safe` alone decides the badge tint, the status icon and the label. An unsafe card
 * shows the badge in titanium but the status row in the warning colour.
 */
@Composable
private fun SecurityCard(
    icon: ImageVector,
    title: String,
    description: String,
    safe: Boolean,
    modifier: Modifier = Modifier,
) {
    TitaniumCard(modifier) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Surface(
                Modifier.size(40.dp),
                shape = RoundedCornerShape(14.dp),
                color = if (safe) RavenColors.protected.copy(alpha = 0.15f) else RavenColors.titanium.copy(alpha = 0.10f),
            ) {
                // Centred status icon, tinted by the safe state
                Box(contentAlignment = Alignment.Center) {
                    // Decorative, so no content description; the "Safe"/"Review" label below
                    // carries the state in text.
                    Icon(
                        icon,
                        null,
                        tint = if (safe) RavenColors.protected else RavenColors.titanium,
                    )
                }
            }
            // The title may wrap to two lines but the description is held to one, so card height
            // stays bounded whatever the text length.
            Text(title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(
                description,
                style = MaterialTheme.typography.bodySmall,
                color = RavenColors.titanium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Null description for the same reason: the label next to it states the status.
                Icon(
                    if (safe) Icons.Filled.CheckCircle else Icons.Filled.Warning,
                    null,
                    tint = if (safe) RavenColors.protected else RavenColors.warning,
                )
                Text(
                    if (safe) "Safe" else "Review",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (safe) RavenColors.protected else RavenColors.warning,
                )
            }
        }
    }
}

@Composable
private fun BlackModeCard(
    enabled: Boolean,
    available: Boolean,
    changing: Boolean,
    error: String,
    onChange: (Boolean) -> Unit,
) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = RavenColors.surface,
        border = BorderStroke(1.dp, RavenColors.border.copy(alpha = 0.7f)),
    ) {
        // Arguments are positional and three are Booleans, so a reorder here still compiles; keep
        // them matched to the callee's parameter order.
        BlackModeCardContent(error, enabled, changing, available, onChange)
    }
}
