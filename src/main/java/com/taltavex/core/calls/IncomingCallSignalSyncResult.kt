/*
 * Distinguishes a processed sync carrying its summary from a transport failure carrying a code.
 */
package com.taltavex.core.calls

sealed interface IncomingCallSignalSyncResult {
    data class Processed(val summary: IncomingCallSignalSyncSummary) : IncomingCallSignalSyncResult
    data class TransportFailure(val code: String) : IncomingCallSignalSyncResult
}
