/*
 * Selection outcome: selected, noting whether the media key is ready, or rejected with a code.
 */
package com.taltavex.core.calls

sealed interface CallMediaKeySelectionResult {
    data class Selected(val mediaKeyReady: Boolean) : CallMediaKeySelectionResult
    data class Rejected(val code: String) : CallMediaKeySelectionResult
}
