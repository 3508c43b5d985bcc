/*
 * Compose dispose result that unregisters a lifecycle observer from its owner when the effect
 * leaves composition.
 */
package com.taltavex.feature.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverEffect(
    private val owner: LifecycleOwner, private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
