/*
 * The outcome of call-setup trust checks. Constructors throw `IllegalArgumentException` when the
 * fields contradict each other.
 */
package com.taltavex.core.calls

sealed interface CallSetupTrustResult {
    data class Allowed(
        val trustLevel: CallPeerTrustLevel,
        val verifiedAtEpochMillis: Long? = null,
    ) : CallSetupTrustResult {
        init {
            when (trustLevel) {
                // A timestamp is allowed only with `VERIFIED_EXACT`, and there it must be present
                // and above zero.
                CallPeerTrustLevel.UNVERIFIED -> require(verifiedAtEpochMillis == null) {
                    "Unverified call setup cannot carry a verification timestamp"
                }
                CallPeerTrustLevel.VERIFIED_EXACT -> require(
                    verifiedAtEpochMillis != null && verifiedAtEpochMillis > 0,
                ) { "Verified call setup requires a positive verification timestamp" }
            }
        }
    }

    data class Rejected(
        val code: String,
        val permanent: Boolean,
    ) : CallSetupTrustResult {
        init {
            // The same 128-character limit applies to codes that come from the authorizer, not
            // only the gate's own codes.
            require(code.isNotBlank() && code.length <= 128) { "Invalid call trust rejection code" }
        }
    }
}
