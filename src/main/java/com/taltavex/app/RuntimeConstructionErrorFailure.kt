/*
 * Keeps an Error primary an Error after failed cleanup, so catch blocks for Error still match,
 * with cleanup failures suppressed.
 */
package com.taltavex.app

internal class RuntimeConstructionErrorFailure(
    primary: Error,
    failures: List<Throwable>,
) : Error("Runtime construction error cleanup failed", primary),
    RuntimeConstructionCleanupDiagnostic {
    override val cleanupFailures: List<Throwable> = failures.toList()

    init {
        cleanupFailures.forEach(::addSuppressed)
    }
}
