/*
 * Three outcomes of a device link call: a current status, a failure with a code, or an unknown
 * outcome.
 */
package com.taltavex.core.network

sealed interface DeviceLinkSourceResult {
    data class Current(val status: DeviceLinkStatus, val transcript: DeviceLinkTranscript?) : DeviceLinkSourceResult
    data class Failure(val code: String, val requestId: String? = null) : DeviceLinkSourceResult
    data class OutcomeUnknown(val code: String, val scope: DeviceLinkScope?) : DeviceLinkSourceResult
}
