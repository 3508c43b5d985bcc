/*
 * Holds one view's registration details, tied to the backend session that created it; toString
 * hides every field.
 */
package com.taltavex.core.network

import com.taltavex.core.protocol.MessagingDeviceAddress

class OneViewRegistration(
    val viewId: String,
    val source: MessagingDeviceAddress,
    val recipientAccountId: String,
    val expiresAtEpochMillis: Long,
    private val authority: BackendSessionConfiguration,
) {
    /**
     * Compares through sameSessionAs on the private authority, which callers never read directly.
     */
    fun isBoundTo(session: BackendSessionConfiguration): Boolean =
        authority.sameSessionAs(session)

    override fun toString(): String = "OneViewRegistration([REDACTED])"
}
