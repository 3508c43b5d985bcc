package com.taltavex.core.calls

/**
 * What to do with a remote ICE candidate: apply, buffer until answer, or reject.
 */
sealed interface RemoteIceAffinityDecision {
    data object Apply : RemoteIceAffinityDecision
    data object BufferUntilAnswer : RemoteIceAffinityDecision
    data object Reject : RemoteIceAffinityDecision
}
