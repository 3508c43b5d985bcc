/*
 * Closes any lease held in the reference, then clears it, so repeat calls do nothing.
 */
package com.taltavex.core.messaging

import kotlin.jvm.internal.Ref

private suspend fun releaseUnpublishedLease(
    unpublished: Ref.ObjectRef<EphemeralCachedMediaLease?>,
) {
    unpublished.element?.close()
    unpublished.element = null
}
