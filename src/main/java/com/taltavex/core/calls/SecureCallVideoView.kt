/*
 * Wraps a WebRTC SurfaceViewRenderer that fills this layout, marking its surface secure and
 * keeping the screen on while shown. Local views are mirrored and drawn as a media overlay.
 * release runs only once, runs detachSink before freeing the renderer, and is triggered by window
 * detachment; later mirror or scaling calls are ignored.
 */
package com.taltavex.core.calls

import android.content.Context
import android.widget.FrameLayout
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

class SecureCallVideoView(
    context: Context,
    eglContext: EglBase.Context,
    local: Boolean,
) : FrameLayout(context) {
    internal val renderer = SurfaceViewRenderer(context)
    private var released = false
    private var aspectFill = false
    /**
     * Set by the caller; release invokes it once, before the renderer is released, then clears it.
     */
    internal var detachSink: (() -> Unit)? = null

    init {
        keepScreenOn = true
        renderer.setSecure(true)
        renderer.setZOrderMediaOverlay(local)
        renderer.init(eglContext, null)
        renderer.setMirror(local)
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        addView(renderer, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
        ))
    }

    fun release() {
        if (released) return
        released = true
        keepScreenOn = false
        detachSink?.invoke()
        detachSink = null
        renderer.release()
    }

    fun setMirrored(mirrored: Boolean) {
        if (!released) renderer.setMirror(mirrored)
    }

    fun setAspectFill(fill: Boolean) {
        // aspectFill starts false to match the initial SCALE_ASPECT_FIT, so repeating the current
        // value skips the renderer call.
        if (released || aspectFill == fill) return
        aspectFill = fill
        renderer.setScalingType(
            if (fill) RendererCommon.ScalingType.SCALE_ASPECT_FILL
            else RendererCommon.ScalingType.SCALE_ASPECT_FIT,
        )
    }

    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }
}
