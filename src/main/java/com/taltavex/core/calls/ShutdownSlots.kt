package com.taltavex.core.calls

import kotlinx.coroutines.cancelAndJoin
import kotlin.jvm.internal.Ref

internal suspend fun shutdownSlots(
    slots: List<ConferencePairRuntimeAggregate.Slot>,
    failure: Ref.ObjectRef<Throwable>,
    aggregate: ConferencePairRuntimeAggregate,
    endOriginal: Boolean,
) {
    slots.forEach { slot ->
        val localFailure = Ref.ObjectRef<Throwable?>()
        // Up to two removal attempts per slot; the outcome of the last attempt is kept.
        repeat(2) {
            // A slot already marked closed skips the attempt, so an earlier attempt's failure
            // stays recorded.
            if (!slot.closeComplete) {
                localFailure.element = runCatching {
                    aggregate.removeSlot(slot, endOriginal)
                }.exceptionOrNull()
            }
        }
        // Only the first failure across all slots is kept.
        localFailure.element?.let { cause -> failure.element = failure.element ?: cause }
    }

    aggregate.job.cancelAndJoin()
    synchronized(aggregate.lock) { aggregate.failedRoutes.clear() }
    aggregate.publish()
}
