package com.taltavex.app

import com.taltavex.core.calls.CallControlSnapshot
import com.taltavex.core.calls.CallPhase
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the one incoming call surface of the bound runtime. A surface is leased while that
 * runtime's call rings, under a fresh random nonce; any other state, or another runtime, drops it.
 */
internal class IncomingCallSurfaceLeaseRegistry {
    private val mutableLease = MutableStateFlow<IncomingCallSurfaceLease?>(null)
    val lease: StateFlow<IncomingCallSurfaceLease?> = mutableLease.asStateFlow()
    private var runtime: RavenRuntime? = null

    fun bindRuntime(runtime: RavenRuntime?) {
        if (this.runtime === runtime) return
        this.runtime = runtime
        mutableLease.value = null
    }

    /**
     * Keeps the present lease while it still matches the ringing call; a new ringing call gets a
     * new lease and nonce. No snapshot means no call.
     */
    fun reconcile(runtime: RavenRuntime, call: CallControlSnapshot?): IncomingCallSurfaceLease? {
        if (this.runtime !== runtime) return null
        mutableLease.value?.let { current -> if (matches(current, runtime, call)) return current }
        val state = call?.state
        val callId = state?.callId
        val mode = state?.mediaMode
        val next = if (call != null && state?.phase == CallPhase.INCOMING_RINGING && callId != null && mode != null) {
            IncomingCallSurfaceLease(UUID.randomUUID().toString(), runtime, callId, call.callGeneration, mode)
        } else {
            null
        }
        mutableLease.value = next
        return next
    }

    /** Drops the lease while [runtime] is the bound one. */
    fun clear(runtime: RavenRuntime) {
        if (this.runtime === runtime) mutableLease.value = null
    }

    fun resolve(nonce: String): IncomingCallSurfaceLease? = mutableLease.value?.takeIf { it.nonce == nonce }

    fun matches(lease: IncomingCallSurfaceLease, runtime: RavenRuntime, call: CallControlSnapshot?): Boolean =
        lease === mutableLease.value &&
            call?.state?.phase == CallPhase.INCOMING_RINGING &&
            lease.matchesScreen(runtime, call)
}
