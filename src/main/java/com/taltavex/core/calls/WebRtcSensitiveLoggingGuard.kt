/*
 * Answers one yes-or-no question: whether installing sensitive keys is allowed.
 */
package com.taltavex.core.calls

fun interface WebRtcSensitiveLoggingGuard {
    fun allowSensitiveKeyInstallation(): Boolean
}
