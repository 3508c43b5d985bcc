/*
 * Adapts a MediaPlayer to the playback session's Player interface. Starting is gated on the
 * call-media lease, and release goes through the surface callback's shared teardown using the same
 * ownership refs.
 */
package com.taltavex.feature.chat

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.taltavex.core.calls.CallMediaPriorityGate
import com.taltavex.core.messaging.EncryptedMediaDataSource
import kotlin.jvm.internal.Ref

internal class EncryptedVideoPlayerPort(
    private val lease: CallMediaPriorityGate.AuxiliaryLease,
    private val player: MediaPlayer,
    private val auxiliary: Ref.ObjectRef<CallMediaPriorityGate.AuxiliaryLease?>,
    private val released: Ref.BooleanRef,
    private val ownedPlayer: Ref.ObjectRef<MediaPlayer?>,
    private val ownedSource: Ref.ObjectRef<EncryptedMediaDataSource?>,
    private val holder: EncryptedVideoSurfaceCallback,
    private val playerDelegate: MutableState<MediaPlayer?>,
) : SecureVideoPlaybackSession.Player {
    override fun start() {
        // The block runs only while the lease is current; any result other than true is treated as
        // refusal and becomes an exception.
        if (lease.bindIfCurrent { player.start(); true } != true) {
            throw IllegalStateException("CALL_MEDIA_PRIORITY")
        }
    }

    override fun pause() { player.pause() }
    /**
     * Shares the released flag with the surface callback, so whichever side releases first does
     * the teardown once.
     */
    override fun release() = EncryptedVideoSurfaceCallback.releaseOwned(
        auxiliary, released, ownedPlayer, ownedSource, holder, playerDelegate, lease,
    )
}
