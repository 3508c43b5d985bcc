/*
 * A capturer factory function that delegates each call to the controller's camera selection.
 */
package com.taltavex.core.calls

import org.webrtc.VideoCapturer

internal class CameraCapturerFactory(
    private val controller: AndroidWebRtcCallController
) : () -> VideoCapturer? {
    override fun invoke(): VideoCapturer? = controller.createCameraCapturer()
}
