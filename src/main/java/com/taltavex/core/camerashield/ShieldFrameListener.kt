/*
 * Feeds analyzer frame results into a ShieldPolicy, but only while the shared generation still
 * equals the token this listener was created with. An accepted frame is either observed or turned
 * into a cover. The policy is then ticked at the current time, and revision is increased so
 * readers of that state see a change.
 */
package com.taltavex.core.camerashield

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class ShieldFrameListener(
    private val token: Long,
    private val policy: ShieldPolicy,
    private val generation: MutableLongState,
    private val revision: MutableIntState,
    private val analyzer: MutableState<CameraShieldAnalyzer?>,
    private val runningIdentity: MutableState<Any?>,
) : CameraShieldAnalyzer.Listener {
    override fun onFrame(
        capturedAt: Long,
        candidate: Boolean,
        confirmed: Boolean,
        facesCandidate: Boolean,
        facesConfirmed: Boolean,
    ) {
        // Once generation differs from token, this listener's frames are dropped, and its failures
        // are ignored further below.
        if (generation.longValue != token) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Frames stamped in the future or older than one second cover the shield instead of being observed.
        if (capturedAt > now || now - capturedAt > ShieldPolicy.STALE_MS) {
            policy.cover()
            // The policy is ticked on both branches, so time-based updates still happen when a
            // frame is rejected.
            policy.tick(now)
        } else {
            policy.observe(
                capturedAt,
                candidate,
                confirmed,
                facesCandidate,
                facesConfirmed,
            )
            policy.tick(now)
        }
        // Revision grows on every accepted frame, covered or observed, whether or not the policy's
        // outcome changed.
        revision.intValue = revision.intValue + 1
    }

    override fun onFailure() {
        // A failure stops the shield with reason ERROR only if this listener still matches the
        // current generation.
        if (generation.longValue == token) {
            stopShield(policy, generation, analyzer, runningIdentity, revision, ShieldPolicy.Reason.ERROR)
        }
    }
}
