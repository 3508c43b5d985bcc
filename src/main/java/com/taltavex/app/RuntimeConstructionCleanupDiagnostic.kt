/*
 * Lets handlers read cleanup failures from any construction failure type.
 */
package com.taltavex.app

internal interface RuntimeConstructionCleanupDiagnostic {
    val cleanupFailures: List<Throwable>
}
