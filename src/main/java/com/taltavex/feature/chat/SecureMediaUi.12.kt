package com.taltavex.feature.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.messaging.EphemeralMediaLease
import com.taltavex.core.messaging.SecureAttachmentReader

@Composable
fun EphemeralMediaViewer(
    lease: EphemeralMediaLease,
    onClose: () -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer always calls the latest onClose without restarting the effect, and so without
    // closing the lease, when the caller passes a new lambda.
    val latestClose by rememberUpdatedState(onClose)
    // Keyed on lease, so the players get a stable lambda; each call opens a new reader.
    val openReader: () -> SecureAttachmentReader = remember(lease) { { lease.openReader() } }
    // Releases the lease and closes the viewer as soon as the screen is no longer visible.
    DisposableEffect(lifecycleOwner, lease) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                lease.close()
                latestClose()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // addObserver only replays events up to the current state, so an owner that is not yet
        // STARTED never delivers ON_STOP here; this check closes the lease in that case too.
        if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            lease.close()
            latestClose()
        }
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Leaving composition or switching to another lease also closes the lease, even if
            // ON_STOP never came.
            lease.close()
        }
    }
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("ephemeral-private-viewer"),
        color = RavenColors.background
    ) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) {
                    RavenIcon(RavenIcons.Close, contentDescription = ravenText("Закрити", "Закрыть", "Close"))
                }
                Text(
                    ravenText("Зникаюче вкладення", "Исчезающее вложение", "Disappearing attachment")
                )
            }
            when {
                // Exact string match, so any other audio type falls through to the video check or
                // the image viewer.
                lease.mimeType == "audio/aac" -> EncryptedVoicePlayer(lease, openReader)
                lease.isVideo() -> EncryptedVideo(openReader)
                else -> EncryptedImage(lease, openReader)
            }
        }
    }
}
