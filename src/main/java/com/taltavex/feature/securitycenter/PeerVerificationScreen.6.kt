package com.taltavex.feature.securitycenter

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taltavex.core.designsystem.RavenColors

@Composable
private fun QrCode(payload: String) {
    // Keyed on payload so the bitmap is rebuilt only when the payload changes, not on every
    // recomposition.
    val bitmap = remember(payload) { createQrBitmap(payload, 640) }
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "RAVEN verification QR",
        modifier = Modifier.size(220.dp),
    )
}

@Composable
private fun QrScannerCard(
    onDecoded: (String) -> Unit,
    onClose: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = RavenColors.surface,
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("SCAN CONTACT DEVICE", fontWeight = FontWeight.Bold)
                // Takes the leftover row width, pushing Close to the right edge.
                Spacer(Modifier.weight(1f))
                OutlinedButton(onClick = onClose) { Text("Close") }
            }
            Spacer(Modifier.height(10.dp))
            // Given a fixed height so the scanner has a bounded size inside the Column.
            OnDeviceQrScanner(
                onDecoded = onDecoded,
                modifier = Modifier.fillMaxWidth().height(320.dp),
            )
        }
    }
}
