/*
 * Forwards WebRTC video frames to the renderer that is attached at the time, under the instance
 * lock, so that frames, attach, detach and close never interleave. Swapping renderers clears the
 * old renderer's image.
 */
package com.taltavex.core.calls

import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

internal class VideoRelay : VideoSink, AutoCloseable {
    private var target: SurfaceViewRenderer? = null
    private var closed = false

    @Synchronized
    fun attach(renderer: SurfaceViewRenderer) {
        // After close, attach does nothing, so a closed relay never takes a renderer again.
        if (closed) return
        target?.clearImage()
        target = renderer
    }

    @Synchronized
    fun detach(renderer: SurfaceViewRenderer) {
        // The identity check means that detaching a renderer that was already replaced leaves the
        // current one in place.
        if (target === renderer) {
            target = null
            renderer.clearImage()
        }
    }

    @Synchronized
    override fun onFrame(frame: VideoFrame) {
        if (!closed) {
            target?.onFrame(frame)
        }
    }

    @Synchronized
    override fun close() {
        closed = true
        target?.clearImage()
        target = null
    }
}
