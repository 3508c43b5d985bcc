package com.taltavex.feature.chat

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.messaging.SecureAttachmentReader
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

@Composable
private fun EncryptedImage(contentId: Any?, openReader: () -> SecureAttachmentReader) {
    // Keyed like the effects, so new content restarts in the loading state.
    val bitmap = remember(contentId, openReader) { mutableStateOf<Bitmap?>(null) }
    val failed = remember(contentId, openReader) { mutableStateOf(false) }
    DisposableEffect(contentId, openReader) {
        onDispose {
            // Runs when the keys change or the image leaves composition, recycling the bitmap held
            // by that state.
            bitmap.value?.recycle()
        }
    }
    LaunchedEffect(contentId, openReader) {
        // Holds a decoded bitmap until it is published to state, so it can be recycled otherwise.
        val unpublished = Ref.ObjectRef<Bitmap?>()
        try {
            val decoded = withContext(Dispatchers.IO) {
                decodeEncryptedImage(openReader, unpublished)
            }
            // Checked after the IO switch so a cancelled load never publishes; the bitmap is left
            // in unpublished and recycled in finally.
            coroutineContext.ensureActive()
            bitmap.value = decoded
            // Cleared only after publishing, so finally does not recycle the bitmap now on screen.
            unpublished.element = null
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            failed.value = true
        } finally {
            unpublished.element?.recycle()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        val loadedBitmap = bitmap.value
        // A decoded bitmap wins over the failure flag.
        when {
            loadedBitmap != null -> Image(
                bitmap = loadedBitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("encrypted-decoded-image"),
                contentScale = ContentScale.Fit,
            )

            failed.value -> Text(
                ravenText(
                    "Не вдалося відкрити фото",
                    "Не удалось открыть фото",
                    "Unable to decode image",
                ),
            )

            else -> CircularProgressIndicator()
        }
    }
}
