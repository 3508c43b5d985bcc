package com.taltavex.feature.securitycenter

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taltavex.core.designsystem.RavenColors

// A security card: an icon beside a title, status and description.
@Composable
private fun SecurityCard(
    icon: ImageVector,
    title: String,
    description: String,
    status: String,
    safe: Boolean
) = RavenCard(Modifier.fillMaxWidth()) {
    Row(Modifier.padding(18.dp), verticalAlignment = Alignment.Top) {
        Surface(
            Modifier.size(44.dp),
            shape = RoundedCornerShape(14.dp),
            color = RavenColors.elevated
        ) {
            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                // A null content description marks the icon as decorative to accessibility
                // services. The tint follows the same safe flag as the status text.
                Icon(
                    icon,
                    null,
                    tint = if (safe) RavenColors.protected else RavenColors.warning
                )
            }
        }

        Spacer(Modifier.width(14.dp))

        // Weight gives the text column whatever width remains after the 44dp icon and 14dp gap, so
        // long descriptions wrap instead of pushing the card wider.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(title, fontWeight = FontWeight.SemiBold)
                // The weighted spacer pushes the status to the right edge of the row, with the
                // title on the left.
                Spacer(Modifier.weight(1f))
                Text(
                    status,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (safe) RavenColors.protected else RavenColors.warning
                )
            }

            Spacer(Modifier.height(4.dp))

            Text(
                description,
                style = MaterialTheme.typography.bodySmall,
                color = RavenColors.muted
            )
        }
    }
}
