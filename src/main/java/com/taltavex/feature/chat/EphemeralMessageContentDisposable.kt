/*
 * Disposes the ephemeral message content effect by detaching the lifecycle observer, cancelling
 * any in-flight open job, and closing and clearing the published lease.
 */
package com.taltavex.feature.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.taltavex.core.messaging.EphemeralMediaLease

import kotlinx.coroutines.Job

private class EphemeralMessageContentDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val openingJob: MutableState<Job?>,
    private val lease: MutableState<EphemeralMediaLease?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        openingJob.value?.cancel()
        lease.value?.close()
        // Clearing the state keeps later code from reusing the closed lease.
        lease.value = null
    }
}
