/*
 * Keeps cancellation propagating as a CancellationException while recording the primary
 * cancellation as cause and cleanup failures as suppressed.
 */
package com.taltavex.app

import java.util.concurrent.CancellationException

internal class RuntimeConstructionCancellationFailure(
    primary: CancellationException,
    failures: List<Throwable>,
) : CancellationException("Runtime construction cancellation cleanup failed"),
    RuntimeConstructionCleanupDiagnostic {
    override val cleanupFailures: List<Throwable> = failures.toList()

    init {
        // This exception type takes no cause argument, hence initCause.
        initCause(primary)
        cleanupFailures.forEach(::addSuppressed)
    }
}
