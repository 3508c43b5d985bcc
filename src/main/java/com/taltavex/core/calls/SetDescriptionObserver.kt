/*
 * Adapts SDP set callbacks to a coroutine waiting for Unit. A successful set resumes it, and a set
 * failure resumes it with WebRtcOperationException. Creation callbacks are ignored, and each
 * resume is skipped once the continuation is inactive.
 */
package com.taltavex.core.calls

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class SetDescriptionObserver(
    private val continuation: CancellableContinuation<Unit>
) : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) = Unit

    override fun onSetSuccess() {
        if (continuation.isActive) {
            continuation.resume(Unit)
        }
    }

    override fun onCreateFailure(error: String) = Unit

    override fun onSetFailure(error: String) {
        if (continuation.isActive) {
            continuation.resumeWithException(AndroidWebRtcCallController.WebRtcOperationException())
        }
    }
}
