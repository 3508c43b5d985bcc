/*
 * Exposes speaker control by delegating to its lease, which refuses once closed.
 */
package com.taltavex.app

class CallSpeakerHandle internal constructor(
    private val lease: CallSpeakerLease,
) {
    fun setEnabled(enabled: Boolean): Boolean = lease.setEnabled(enabled)
    fun enabled(): Boolean? = lease.enabled()
}
