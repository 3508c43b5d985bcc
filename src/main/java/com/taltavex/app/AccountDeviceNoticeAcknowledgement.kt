/*
 * Wraps one account-device notice review so that invoking it passes that review to the controller
 * to acknowledge.
 */
package com.taltavex.app

import com.taltavex.core.network.AccountDeviceNoticeController
import com.taltavex.core.network.AccountDeviceNoticeReview

private class AccountDeviceNoticeAcknowledgement(
    private val controller: AccountDeviceNoticeController,
    private val review: AccountDeviceNoticeReview,
) {
    suspend operator fun invoke() {
        controller.acknowledgeReview(review)
    }
}
