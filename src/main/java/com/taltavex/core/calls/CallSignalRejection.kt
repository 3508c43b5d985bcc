/*
 * Reasons CallSignalValidator gives for rejecting a frame; each matches exactly one check.
 */
package com.taltavex.core.calls

enum class CallSignalRejection {
    WRONG_RECIPIENT,
    EXPIRED,
    ISSUED_IN_FUTURE,
    INVALID_TTL,
    REPLAY,
    OUT_OF_ORDER
}
