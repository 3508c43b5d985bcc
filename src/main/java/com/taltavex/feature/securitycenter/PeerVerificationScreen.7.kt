package com.taltavex.feature.securitycenter

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.taltavex.core.designsystem.ravenText

@Composable
fun RavenDeviceCodeScanner(
    onDecoded: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    OnDeviceQrScanner(
        onDecoded = onDecoded,
        modifier = modifier,
        acceptsPayload = RavenQrPayloadDispatch::acceptsTransfer,
    )
}

@Composable
fun RavenDeviceCode(
    payload: String,
    description: String,
    modifier: Modifier = Modifier,
) {
    // Empty or oversized payloads render nothing.
    if (payload.isEmpty() || payload.length > 4096) return
    // Keyed on payload, so the code is encoded once per distinct payload rather than on every
    // recomposition.
    val bitmap = remember(payload) {
        // Any encoding exception becomes null, which shows the manual-entry text below instead of
        // crashing the screen.
        try {
            // The 640 px bitmap is scaled into the fixed 240.dp box below.
            createRavenDeviceCodeBitmap(payload = payload, size = 640)
        } catch (e: Exception) {
            null
        }
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = description,
            modifier = modifier.size(240.dp),
        )
    } else {
        Text(
            ravenText(
                "Не вдалося показати код. Скористайтеся ручним введенням.",
                "Не удалось показать код. Используйте ручной ввод.",
                "The code could not be displayed. Use manual entry.",
            ),
        )
    }
}
