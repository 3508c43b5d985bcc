package com.taltavex.feature.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.taltavex.core.messaging.EphemeralMediaLease

private class EphemeralMediaViewerDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val lease: EphemeralMediaLease
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition: stops lifecycle callbacks first, then closes the
     * lease this viewer holds.
     */
    override fun dispose() { owner.lifecycle.removeObserver(observer); lease.close() }
}
