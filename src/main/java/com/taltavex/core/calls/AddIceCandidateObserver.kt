/*
 * Bridges one WebRTC add-ICE-candidate callback to a coroutine: success resumes the continuation
 * with Unit, and failure resumes it with WebRtcOperationException. Both callbacks do nothing once
 * the continuation is no longer active.
 */
package com.taltavex.core.calls

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import org.webrtc.AddIceObserver

internal class AddIceCandidateObserver(
    private val continuation: CancellableContinuation<Unit>
) : AddIceObserver {
    override fun onAddSuccess() {
        if (continuation.isActive) {
            continuation.resume(Unit)
        }
    }

    override fun onAddFailure(error: String) {
        if (continuation.isActive) {
            continuation.resumeWithException(AndroidWebRtcCallController.WebRtcOperationException())
        }
    }
}
