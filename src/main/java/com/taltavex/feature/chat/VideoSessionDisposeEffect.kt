/*
 * On dispose, closes the video playback session, then clears the shared player state so
 * composition stops referencing that player.
 */
package com.taltavex.feature.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import android.media.MediaPlayer

private class VideoSessionDisposeEffect(
    private val session: SecureVideoPlaybackSession, private val playerDelegate: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() { session.close(); playerDelegate.value = null }
}
