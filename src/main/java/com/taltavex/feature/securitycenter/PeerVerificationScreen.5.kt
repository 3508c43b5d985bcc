package com.taltavex.feature.securitycenter

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.messaging.PeerDeviceVerificationChallenge

// Card showing a peer device's scan state, its QR code and its safety number.
@Composable
private fun DeviceVerificationCard(device: PeerDeviceVerificationChallenge, scanned: Boolean) {
    OutlinedCard {
        Column(
            modifier = Modifier.padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative, so it has no content description. The device text beside
                // it carries the meaning for screen readers.
                Icon(Icons.Outlined.QrCode2, contentDescription = null, tint = RavenColors.titanium)
                Spacer(Modifier.width(8.dp))
                Text("DEVICE ${device.deviceId}", fontWeight = FontWeight.Bold)
                // The weighted spacer takes all leftover row width, which pushes the scan status
                // to the trailing edge whatever the length of the device id.
                Spacer(Modifier.weight(1f))
                // The badge follows the scanned flag alone. This card never compares safety
                // numbers itself.
                if (scanned) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = RavenColors.protected)
                        Spacer(Modifier.width(5.dp))
                        Text("MATCHED", color = RavenColors.protected, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                    }
                } else {
                    Text("NOT SCANNED", color = RavenColors.warning, style = MaterialTheme.typography.labelSmall)
                }
            }
            Spacer(Modifier.height(16.dp))
            QrCode(payload = device.qrPayload)
            Spacer(Modifier.height(16.dp))
            Text("SAFETY NUMBER", color = RavenColors.muted, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(6.dp))
            // Monospace gives every digit the same width, so the centred wrapped lines stay
            // aligned. A 24sp line height leaves a gap between lines of 17sp text.
            Text(
                text = formatSafetyNumber(device.safetyNumber),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp,
            )
        }
    }
}
