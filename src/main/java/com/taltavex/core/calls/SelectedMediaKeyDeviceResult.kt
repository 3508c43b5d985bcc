/*
 * Outcomes of selecting a media-key device: selected, rejected with a code, or failed and possibly
 * retryable.
 */
package com.taltavex.core.calls

sealed interface SelectedMediaKeyDeviceResult {
    data class Selected(val keyInstalled: Boolean) : SelectedMediaKeyDeviceResult
    data class Rejected(val code: String) : SelectedMediaKeyDeviceResult
    data class Failed(val code: String, val retryable: Boolean) : SelectedMediaKeyDeviceResult
}
