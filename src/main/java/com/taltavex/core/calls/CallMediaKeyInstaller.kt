/*
 * Declares the suspending hook that installs a derived media key for a call.
 */
package com.taltavex.core.calls

interface CallMediaKeyInstaller {
    suspend fun installMediaKey(callId: CallId, key: CallMediaKey): MediaE2eeKeyInstallResult
}
