/*
 * Immutable notice state whose defaults mean nothing loaded, no error and no observation yet.
 */
package com.taltavex.core.network

data class AccountDeviceNoticeState(
    val unreviewedDeviceIds: List<Int> = emptyList(),
    val review: AccountDeviceNoticeReview? = null,
    val loading: Boolean = false,
    val errorCode: String? = null,
    val hasObservation: Boolean = false,
)
