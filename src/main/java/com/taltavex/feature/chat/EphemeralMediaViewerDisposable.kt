package com.taltavex.feature.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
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

/**
 * The ephemeral viewer's lifecycle effect: the lease is closed and the viewer dismissed as soon as
 * the screen stops, and the lease is closed when the effect leaves composition.
 */
internal fun ephemeralMediaViewerEffect(
    lifecycleOwner: LifecycleOwner,
    lease: EphemeralMediaLease,
    latestClose: State<() -> Unit>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            lease.close()
            latestClose.value()
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // addObserver only replays events up to the current state, so an owner that is not yet
    // STARTED never delivers ON_STOP here; this check closes the lease in that case too.
    if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        lease.close()
        latestClose.value()
    }
    return EphemeralMediaViewerDisposable(lifecycleOwner, observer, lease)
}
