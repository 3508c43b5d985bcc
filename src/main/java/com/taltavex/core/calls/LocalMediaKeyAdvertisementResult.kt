/*
 * Outcome of advertising a local media key: either a signal body or a rejection code.
 */
package com.taltavex.core.calls

sealed interface LocalMediaKeyAdvertisementResult {
    data class Ready(
        val body: CallSignalBody.MediaKeyAdvertisement,
    ) : LocalMediaKeyAdvertisementResult

    data class Rejected(
        val code: String,
    ) : LocalMediaKeyAdvertisementResult
}
