package com.taltavex.feature.securitycenter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.messaging.ChatVerificationState
import com.taltavex.core.messaging.PeerDeviceVerificationChallenge

// Picks a title, body, colour and icon for the verification state and shows them in a tinted banner.
@Composable
private fun TrustBanner(state: ChatVerificationState) {
    // The `when` is used as a value, so it must cover every ChatVerificationState. A new state
    // will not compile until it gets a banner here. The destructuring takes TrustBannerData's
    // fields in order: title, body, colour, icon.
    val (title, body, color, icon) = when (state) {
        ChatVerificationState.VERIFIED -> TrustBannerData(
            "VERIFIED",
            "Every device in the last committed exact active-device snapshot was verified locally.",
            RavenColors.protected,
            Icons.Outlined.VerifiedUser
        )

        // This state uses the critical colour, apart from the warning colour used for UNVERIFIED.
        ChatVerificationState.KEY_CHANGED -> TrustBannerData(
            "KEY OR DEVICE SET CHANGED",
            "Secure sending is blocked until this contact is explicitly verified again.",
            RavenColors.critical,
            Icons.Outlined.WarningAmber
        )

        ChatVerificationState.UNVERIFIED -> TrustBannerData(
            "UNVERIFIED",
            "Encryption can be active without identity verification. Verify out of band before trusting the identity.",
            RavenColors.warning,
            Icons.Outlined.Security
        )
    }
    // The background is only an 8% tint of the state colour, so the icon and title stay the
    // strongest signal.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = color.copy(alpha = 0.08f),
        shape = RoundedCornerShape(22.dp)
    ) {
        Row(
            Modifier.padding(18.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The icon has no content description because the title text next to it already states
            // the same trust level.
            Icon(
                icon,
                contentDescription = null,
                tint = color,
                modifier = Modifier.size(28.dp)
            )
            Spacer(Modifier.width(12.dp))
            Column {
                Text(title, fontWeight = FontWeight.Bold, color = color)
                Spacer(Modifier.height(3.dp))
                // The body uses the muted colour, so only the title and icon carry the state
                // colour.
                Text(
                    body,
                    style = MaterialTheme.typography.bodySmall,
                    color = RavenColors.muted
                )
            }
        }
    }
}

@Composable
internal fun DeviceVerificationCard(device: PeerDeviceVerificationChallenge, scanned: Boolean) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = RavenColors.surface
    ) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
        }
    }
}
