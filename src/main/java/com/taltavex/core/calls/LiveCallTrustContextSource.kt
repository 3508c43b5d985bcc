/*
 * Supplies a call's trust context by id, or null when absent.
 */
package com.taltavex.core.calls

interface LiveCallTrustContextSource {
    fun trustContextFor(callId: CallId): LiveCallTrustContext?
}
