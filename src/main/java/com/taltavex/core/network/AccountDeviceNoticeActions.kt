/*
 * Publishes notice state as a flow, with suspending refresh and review acknowledgement.
 */
package com.taltavex.core.network

import kotlinx.coroutines.flow.StateFlow

interface AccountDeviceNoticeActions {
    val state: StateFlow<AccountDeviceNoticeState>
    suspend fun refresh()
    suspend fun acknowledgeReview(review: AccountDeviceNoticeReview)
}
