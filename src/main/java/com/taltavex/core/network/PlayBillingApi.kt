/*
 * Suspending billing calls that fetch configuration, verify a purchase token, and read
 * subscription status.
 */
package com.taltavex.core.network

interface PlayBillingApi {
    suspend fun configuration(): NetworkResult<PlayBillingConfiguration>
    suspend fun verify(purchaseToken: String): NetworkResult<PlaySubscriptionStatus>
    suspend fun status(): NetworkResult<PlaySubscriptionStatus>
}
