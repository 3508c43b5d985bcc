/*
 * Stops the shield with reason STOPPED when Compose disposes the owning effect. It hands
 * stopShield the shared policy, generation, analyzer, running identity and revision state that it
 * works on.
 */
package com.taltavex.core.camerashield

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class ShieldStopDisposable(
    private val policy: ShieldPolicy,
    private val generation: MutableLongState,
    private val analyzer: MutableState<CameraShieldAnalyzer?>,
    private val runningIdentity: MutableState<Any?>,
    private val revision: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        // Unlike LifecycleShieldDisposable, this class has no observer to remove, so disposal is
        // only the stop call.
        stopShield(policy, generation, analyzer, runningIdentity, revision, ShieldPolicy.Reason.STOPPED)
    }
}
