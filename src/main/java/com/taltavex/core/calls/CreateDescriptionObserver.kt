/*
 * Adapts SDP creation callbacks to a coroutine waiting for a SessionDescription. A created
 * description resumes it, and a creation failure resumes it with WebRtcOperationException. Set
 * callbacks are ignored, and the isActive checks skip resuming after cancellation or an earlier
 * resume.
 */
package com.taltavex.core.calls

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class CreateDescriptionObserver(
    private val continuation: CancellableContinuation<SessionDescription>
) : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) {
        if (continuation.isActive) {
            continuation.resume(description)
        }
    }

    override fun onSetSuccess() = Unit

    override fun onCreateFailure(error: String) {
        if (continuation.isActive) {
            continuation.resumeWithException(AndroidWebRtcCallController.WebRtcOperationException())
        }
    }

    override fun onSetFailure(error: String) = Unit
}
