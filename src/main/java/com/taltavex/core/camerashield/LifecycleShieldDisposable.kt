/*
 * When disposed, stops observing a lifecycle owner and then stops the shield with reason STOPPED.
 * It passes along the shared generation, analyzer, running identity and revision state.
 */
package com.taltavex.core.camerashield

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleShieldDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val policy: ShieldPolicy,
    private val generation: MutableLongState,
    private val analyzer: MutableState<CameraShieldAnalyzer?>,
    private val runningIdentity: MutableState<Any?>,
    private val revision: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        // Because the observer is removed before stopShield runs, no later lifecycle event reaches
        // it after the shield has been stopped.
        owner.lifecycle.removeObserver(observer)
        stopShield(policy, generation, analyzer, runningIdentity, revision, ShieldPolicy.Reason.STOPPED)
    }
}
