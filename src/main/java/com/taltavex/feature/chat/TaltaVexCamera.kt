package com.taltavex.feature.chat

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText
import java.io.ByteArrayOutputStream

/** A captured photo ready to become a media draft. */
class PickedMediaFile(
    val bytes: ByteArray,
    val mimeType: String,
)

/** Encodes a captured photo as JPEG. */
fun Bitmap.toPickedMediaFile(): PickedMediaFile {
    val out = ByteArrayOutputStream()
    check(compress(Bitmap.CompressFormat.JPEG, 90, out)) { "CAMERA_ENCODE_FAILED" }
    return PickedMediaFile(out.toByteArray(), "image/jpeg")
}

/**
 * A camera button: it takes one photo with the system camera as an in-memory bitmap (nothing is
 * written to shared storage) and hands it to onCaptured. Without a camera it is disabled; a
 * cancelled, refused or failed capture reports a reason code to onFailure.
 */
@Composable
fun TaltaVexCamera(
    enabled: Boolean,
    cameraAvailable: Boolean,
    onCaptured: (Bitmap) -> Unit,
    onFailure: (String) -> Unit,
) {
    val latestCaptured by rememberUpdatedState(onCaptured)
    val latestFailure by rememberUpdatedState(onFailure)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { photo ->
        if (photo != null) latestCaptured(photo) else latestFailure("CAMERA_CAPTURE_CANCELLED")
    }
    IconButton(
        onClick = {
            try {
                launcher.launch(null)
            } catch (_: SecurityException) {
                latestFailure("CAMERA_PERMISSION_DENIED")
            } catch (_: Exception) {
                latestFailure("CAMERA_UNAVAILABLE")
            }
        },
        enabled = enabled && cameraAvailable,
    ) {
        Icon(Icons.Outlined.PhotoCamera, contentDescription = ravenText("Зробити фото", "Сделать фото", "Take a photo"))
    }
}

/** Explains the missing camera permission; a permanent denial points to the system settings. */
@Composable
fun taltaVexCameraPermissionWarning(permanentlyDenied: Boolean, modifier: Modifier = Modifier) {
    Text(
        if (permanentlyDenied) {
            ravenText(
                "Доступ до камери вимкнено. Дозвольте його в системних налаштуваннях.",
                "Доступ к камере отключён. Разрешите его в системных настройках.",
                "Camera access is off. Allow it in system settings.",
            )
        } else {
            ravenText(
                "Щоб зробити фото, дозвольте доступ до камери.",
                "Чтобы сделать фото, разрешите доступ к камере.",
                "Allow camera access to take a photo.",
            )
        },
        modifier = modifier,
        color = RavenColors.warning,
        style = MaterialTheme.typography.bodySmall,
    )
}
