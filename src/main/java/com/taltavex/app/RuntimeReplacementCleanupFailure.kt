/*
 * Reports a primary failure as the cause, with each cleanup failure attached as suppressed.
 */
package com.taltavex.app

class RuntimeReplacementCleanupFailure(
    primary: Throwable,
    failures: List<Throwable>
) : IllegalStateException("Runtime replacement cleanup failed", primary) {
    /**
     * Copied, so later changes to the passed list do not show here.
     */
    val cleanupFailures: List<Throwable> = failures.toList()
    init {
        cleanupFailures.forEach(::addSuppressed)
    }
}
