package com.taltavex.core.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Publishes which of the account's active devices are new to this one. refresh lists the devices
 * and records them in the store; acknowledgeReview marks the devices of a review it issued as
 * seen. A failed listing shows the stored record with the failure code. Notice errors end up in
 * state.errorCode; cancellation propagates.
 */
class AccountDeviceNoticeController(
    private val store: AccountDeviceNoticeStore,
    private val accountDevices: AccountDevicesApi,
) {
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(AccountDeviceNoticeState())
    val state: StateFlow<AccountDeviceNoticeState> = mutableState.asStateFlow()

    suspend fun refresh() = mutex.withLock {
        mutableState.update { it.copy(loading = true, errorCode = null) }
        guarded {
            when (val result = accountDevices.listDevices()) {
                is NetworkResult.Failure -> publish(store.load(), result.code)
                is NetworkResult.Success -> publish(store.observe(result.value), null)
            }
        }
    }

    suspend fun acknowledgeReview(review: AccountDeviceNoticeReview) = mutex.withLock {
        guarded {
            // Only a review this controller issued is accepted.
            if (review.owner !== this) throw AccountDeviceNoticeException("DEVICE_NOTICE_REVIEW_CHANGED")
            publish(store.acknowledge(review.snapshot), null)
        }
    }

    private suspend fun guarded(block: suspend () -> Unit) {
        try {
            block()
        } catch (error: AccountDeviceNoticeException) {
            mutableState.update { it.copy(loading = false, errorCode = error.code) }
        }
    }

    private fun publish(record: AccountDeviceNoticeRecord?, errorCode: String?) {
        mutableState.value = if (record == null) {
            AccountDeviceNoticeState(errorCode = errorCode)
        } else {
            AccountDeviceNoticeState(
                unreviewedDeviceIds = record.unreviewedDeviceIds,
                review = record.snapshot.takeIf { record.unreviewedDeviceIds.isNotEmpty() }
                    ?.let { AccountDeviceNoticeReview(this, it) },
                errorCode = errorCode,
                hasObservation = true,
            )
        }
    }
}
