package com.taltavex.feature.securitycenter

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.taltavex.core.designsystem.RavenColors

@Composable
private fun VerificationUnavailableContent(onRefresh: () -> Unit) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The text below carries the message, so the icon has no content description.
        Icon(Icons.Outlined.WarningAmber, contentDescription = null, tint = RavenColors.warning)
        Spacer(Modifier.height(10.dp))
        Text("Verification data unavailable", fontWeight = FontWeight.SemiBold)
        Text(
            "RAVEN could not obtain a complete active-device key set. Verification stays fail-closed.",
            color = RavenColors.muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(14.dp))
        OutlinedButton(onClick = onRefresh) { Text("Refresh") }
    }
}

private fun createQrBitmap(payload: String, size: Int): Bitmap {
    // Only payloads with the v1 verification prefix are rendered here. Any other string throws
    // instead of producing a code.
    require(payload.startsWith("ravenverify:v1:")) { "Unexpected verification QR payload" }
    return createRavenDeviceCodeBitmap(payload, size)
}

/**
 * Renders a RAVEN device verification code as a black-on-white QR bitmap
 * with a one-module margin.
 */
fun createRavenDeviceCodeBitmap(payload: String, size: Int): Bitmap {
    // Empty payloads, payloads over 4096 characters and sizes outside 128..2048 throw
    // IllegalArgumentException before any encoding is done.
    require(payload.isNotEmpty() && payload.length <= 4096 && size in 128..2048)
    // The margin hint sets the quiet zone to one module around the symbol.
    val matrix = QRCodeWriter().encode(
        payload,
        BarcodeFormat.QR_CODE,
        size,
        size,
        mapOf(EncodeHintType.MARGIN to 1)
    )
    // Pixels are row-major, so index 130 at size 128 is x = 2, y = 1. The matrix is read as
    // [column, row].
    val pixels = IntArray(size * size) { index ->
        val x = index % size
        val y = index / size
        if (matrix[x, y]) AndroidColor.BLACK else AndroidColor.WHITE
    }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

// Keeps only the digits and groups them in blocks of five.
private fun formatSafetyNumber(value: String): String =
    value.filter { it.isDigit() }.chunked(5).joinToString(" ")

/**
 * Codes not listed fall through to a generic message that shows the raw code and leaves the
 * contact untrusted.
 */
private fun verificationErrorText(code: String): String = when (code) {
    "VERIFICATION_NOT_AVAILABLE" ->
        "Authenticated secure transport is not ready, so contact verification is unavailable."
    "REVERIFICATION_REQUIRED" ->
        "This contact changed key or device state. Fresh out-of-band verification is required."
    "NO_ACTIVE_PEER_DEVICES" ->
        "The contact currently has no active device that can be verified."
    "VERIFICATION_EVIDENCE_MISMATCH" ->
        "The scanned QR does not match the freshly fetched device identity set. Nothing was trusted."
    "VERIFICATION_EVIDENCE_COUNT_MISMATCH" ->
        "Every active contact device must be scanned before verification can be committed."
    else -> "Verification remains untrusted ($code). Refresh the device set and try again."
}
