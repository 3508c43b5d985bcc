/*
 * Passes the endpoint URL, account and source device through BackendProfileBinding.create and
 * keeps the endpoint and account values it returns rather than the raw arguments; toString is
 * redacted.
 */
package com.taltavex.core.messaging

import com.taltavex.core.network.BackendProfileBinding

/** Source scope for a history archive. */
class HistoryTransferScope(
    endpointUrl: String,
    accountId: String,
    val sourceDeviceId: Int,
) {
    private val checked = BackendProfileBinding.create(endpointUrl, accountId, sourceDeviceId)
    val endpointUrl: String = checked.endpointUrl
    val accountId: String = checked.accountId

    override fun toString(): String = "HistoryTransferScope([REDACTED])"
}
