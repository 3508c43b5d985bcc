/*
 * Wraps an account device notice controller so that refresh and review acknowledgement pass
 * through the runtime's runIfOpen gate, while the controller's state flow is exposed as is.
 */
package com.taltavex.app

import com.taltavex.core.network.AccountDeviceNoticeActions
import com.taltavex.core.network.AccountDeviceNoticeController
import com.taltavex.core.network.AccountDeviceNoticeReview
import com.taltavex.core.network.AccountDeviceNoticeState
import kotlinx.coroutines.flow.StateFlow

internal class RavenRuntimeAccountDeviceNoticeActions(
    private val controller: AccountDeviceNoticeController,
    private val runtime: RavenRuntime
) : AccountDeviceNoticeActions {
    /**
     * State is not gated, so collectors keep seeing the controller's flow whatever runIfOpen
     * decides.
     */
    override val state: StateFlow<AccountDeviceNoticeState> = controller.state

    override suspend fun refresh() {
        // Whatever runIfOpen returns is dropped, so callers get no signal whether the refresh ran.
        runtime.operations.runIfOpen { controller.refresh() }
    }

    override suspend fun acknowledgeReview(
        review: AccountDeviceNoticeReview
    ) {
        runtime.operations.runIfOpen {
            controller.acknowledgeReview(review)
        }
    }
}
