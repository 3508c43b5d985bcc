/*
 * Starts encrypted video playback when a surface appears. It acquires an auxiliary call-media
 * lease, creates the data source and MediaPlayer under that lease, attaches a port to the session,
 * then prepares asynchronously. Shared Ref cells let the revocation callback, the port and the
 * error path reach the same resources, and releaseOwned tears them down once.
 */
package com.taltavex.feature.chat

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.view.SurfaceHolder
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.taltavex.core.calls.CallMediaPriorityGate
import com.taltavex.core.calls.ProcessCallMediaPriority
import com.taltavex.core.messaging.EncryptedMediaDataSource
import com.taltavex.core.messaging.SecureAttachmentReader
import java.io.IOException
import kotlin.jvm.internal.Ref

internal class EncryptedVideoSurfaceCallback(
    private val session: SecureVideoPlaybackSession,
    private val context: Context,
    private val playerDelegate: MutableState<MediaPlayer?>,
    private val openReader: () -> SecureAttachmentReader,
    private val positionDelegate: MutableFloatState,
    private val playbackDelegate: MutableState<SecureVideoPlaybackSession.State>,
) : SurfaceHolder.Callback {
    /**
     * Ticket from the latest successful attach, kept so surfaceDestroyed can detach it.
     */
    private var surfaceTicket: SecureVideoPlaybackSession.Ticket? = null

    override fun surfaceCreated(holder: SurfaceHolder) {
        val owned = Ref.ObjectRef<EncryptedMediaDataSource?>()
        val player = Ref.ObjectRef<MediaPlayer?>()
        // Set only after attach, so the revocation callback can tell whether the session or this
        // method is responsible for cleanup.
        val ticketRef = Ref.ObjectRef<SecureVideoPlaybackSession.Ticket?>()
        val auxiliary = Ref.ObjectRef<CallMediaPriorityGate.AuxiliaryLease?>()
        val released = Ref.BooleanRef()
        try {
            val gate = ProcessCallMediaPriority.gate
            // When the lease is revoked, playback is failed or torn down on the main thread.
            auxiliary.element = gate.tryAcquireAuxiliary { lease -> context.mainExecutor.execute {
                // With a ticket, failure is reported to the session. Before attach, owned
                // resources are released here, with the revoked lease passed in explicitly.
                val ticket = ticketRef.element
                if (ticket != null) runCatching { session.failed(ticket) }
                else releaseOwned(auxiliary, released, player, owned, this, playerDelegate, lease)
            } }
            val heldLease = auxiliary.element ?: throw IOException("CALL_MEDIA_PRIORITY")
            // Source and player are created only while the lease is current, so nothing is created
            // after revocation.
            if (heldLease.bindIfCurrent {
                    owned.element = EncryptedMediaDataSource(openReader())
                    player.element = MediaPlayer()
                    true
                } != true) throw IllegalStateException("CALL_MEDIA_PRIORITY")
            val source = checkNotNull(owned.element)
            val mediaPlayer = checkNotNull(player.element)
            val port = EncryptedVideoPlayerPort(
                heldLease, mediaPlayer, auxiliary, released, player, owned,
                this@EncryptedVideoSurfaceCallback, playerDelegate,
            )
            // If attach throws, the port releases what was just created. The outer catch's
            // releaseOwned then returns early on the released flag.
            val ticket = try { session.attach(port) } catch (cause: Exception) {
                port.release()
                throw cause
            }
            ticketRef.element = ticket
            surfaceTicket = ticket
            // Published only after attach succeeds; releaseOwned clears it only while it still
            // points at this player.
            playerDelegate.value = mediaPlayer
            // Setup errors past this point are reported to the session with the ticket instead of
            // being released directly by the outer catch.
            try {
                mediaPlayer.setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
                mediaPlayer.setDataSource(source)
                mediaPlayer.setDisplay(holder)
                mediaPlayer.setOnPreparedListener { session.prepared(ticket) }
                mediaPlayer.setOnCompletionListener { if (session.completed(ticket)) positionDelegate.floatValue = 1f }
                mediaPlayer.setOnErrorListener { _, _, _ -> session.failed(ticket); true }
                mediaPlayer.prepareAsync()
            } catch (e: Exception) { session.failed(ticket) }
        } catch (e: Exception) {
            // No lease is passed, so the default reads auxiliary.element, which is null if
            // acquisition failed, and acknowledgement is skipped.
            releaseOwned(auxiliary, released, player, owned, this@EncryptedVideoSurfaceCallback, playerDelegate)
            playbackDelegate.value = SecureVideoPlaybackSession.State(failed = true)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
    override fun surfaceDestroyed(holder: SurfaceHolder) { surfaceTicket?.let(session::detach); surfaceTicket = null }

    companion object {
        internal fun releaseOwned(
            auxiliary: Ref.ObjectRef<CallMediaPriorityGate.AuxiliaryLease?>,
            released: Ref.BooleanRef,
            ownedPlayer: Ref.ObjectRef<MediaPlayer?>,
            ownedSource: Ref.ObjectRef<EncryptedMediaDataSource?>,
            holder: EncryptedVideoSurfaceCallback,
            playerDelegate: MutableState<MediaPlayer?>,
            lease: CallMediaPriorityGate.AuxiliaryLease? = auxiliary.element,
        ) {
            // Ensures the revocation callback, the port and the error path together release at
            // most once.
            if (released.element) return
            released.element = true
            var fullyClosed = true
            ownedPlayer.element?.let { if (runCatching { it.release() }.isFailure) fullyClosed = false }
            ownedSource.element?.let { if (runCatching { it.close() }.isFailure) fullyClosed = false }
            // The identity check leaves the delegate alone when it already holds another player.
            if (playerDelegate.value === ownedPlayer.element) {
                playerDelegate.value = null
            }
            // The lease is acknowledged as closed only if both release and close succeeded.
            if (fullyClosed) lease?.acknowledgeClosed()
        }
    }
}
