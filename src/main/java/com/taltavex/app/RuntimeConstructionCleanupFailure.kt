/*
 * Wraps a construction failure whose cleanup also failed, with the primary as cause and each
 * copied cleanup failure added as suppressed.
 */
package com.taltavex.app

internal class RuntimeConstructionCleanupFailure(
    primary: Throwable,
    failures: List<Throwable>,
) : IllegalStateException("Runtime construction cleanup failed", primary),
    RuntimeConstructionCleanupDiagnostic {
    override val cleanupFailures: List<Throwable> = failures.toList()

    init {
        cleanupFailures.forEach(::addSuppressed)
    }
}
