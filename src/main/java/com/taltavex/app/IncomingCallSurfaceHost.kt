/*
 * Publishes the current incoming surface lease and resolves one by nonce or declines it
 * asynchronously.
 */
package com.taltavex.app

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow

internal interface IncomingCallSurfaceHost {
    val incomingSurfaceLeases: StateFlow<IncomingCallSurfaceLease?>

    suspend fun resolveIncomingSurface(nonce: String): IncomingCallSurfaceLease?

    fun declineIncomingSurface(nonce: String): Deferred<Boolean>
}
