/*
 * Receives WebRTC camera-switch results for a shared video and updates its state under the media
 * lock unless the video is retired. It then notifies a copied list of controls and the completion
 * callback outside the lock.
 */
package com.taltavex.core.calls

import org.webrtc.CameraVideoCapturer

internal class SharedVideoCameraSwitchHandler(
    private val media: ConferenceNativeMedia,
    private val completed: (Boolean?) -> Unit,
    private val video: ConferenceNativeMedia.SharedVideo,
) : CameraVideoCapturer.CameraSwitchHandler {
    override fun onCameraSwitchDone(isFrontCamera: Boolean) {
        val changed = synchronized(media.lock) {
            if (video.retired) emptyList() else {
                video.front = isFrontCamera
                video.switching = false
                video.controls.toList()
            }
        }
        // Controls run from a snapshot after the lock is released; when the video is retired the
        // snapshot is empty, but completed still fires.
        changed.forEach { it.sharedSwitch(isFrontCamera, false, false) }
        completed(isFrontCamera)
    }

    override fun onCameraSwitchError(errorDescription: String?) {
        val changed = synchronized(media.lock) {
            if (video.retired) emptyList() else {
                video.switching = false
                video.controls.toList()
            }
        }
        changed.forEach { it.sharedSwitch(video.front, false, true) }
        // A null result tells the callback that the switch failed and the facing stayed as it was.
        completed(null)
    }
}
