/*
 * Enumerates the five outcomes a runtime authorization retry can report.
 */
package com.taltavex.app

enum class RuntimeAuthorizationRetryResult {
    RESTORED,
    STILL_REQUIRED,
    UNAVAILABLE,
    STALE_RUNTIME,
    CALL_IN_PROGRESS,
}
