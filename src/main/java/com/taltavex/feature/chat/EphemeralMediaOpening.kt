/*
 * Opens ephemeral media for one message and publishes the lease to Compose state only while it is
 * still wanted: latestCall is false, a non-expired policy is present, and the lifecycle is at
 * least STARTED. Any lease that is not published, including one opened just before cancellation,
 * is closed in finally, and opening is reset to false on every exit.
 */
package com.taltavex.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.taltavex.core.messaging.EphemeralMediaAccess
import com.taltavex.core.messaging.EphemeralMediaLease
import com.taltavex.core.messaging.LocalChatMessage
import com.taltavex.core.messaging.MessageRetentionMetadata
import com.taltavex.core.messaging.MessageRetentionState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun openEphemeralMedia(
    access: EphemeralMediaAccess,
    message: LocalChatMessage,
    lifecycleOwner: LifecycleOwner,
    failed: MutableState<Boolean>,
    latestCall: State<Boolean>,
    latestPolicy: State<MessageRetentionMetadata?>,
    lease: MutableState<EphemeralMediaLease?>,
    opening: MutableState<Boolean>
) {
    // Owns the lease until it is handed to lease state; whatever remains here is closed in
    // finally.
    var unpublished: EphemeralMediaLease? = null
    try {
        unpublished = access.open(message.id)
        // A cancelled caller stops here, so its fresh lease is closed rather than published.
        currentCoroutineContext().ensureActive()
        if (unpublished == null) failed.value = true
        // Publish only while still wanted; an unpublished lease is closed in finally.
        else if (
            !latestCall.value && latestPolicy.value != null &&
            latestPolicy.value?.state != MessageRetentionState.EXPIRED &&
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) { lease.value = unpublished; unpublished = null }
    } catch (error: CancellationException) { throw error }
    catch (ignored: Exception) { failed.value = true }
    finally { unpublished?.close(); opening.value = false }
}
