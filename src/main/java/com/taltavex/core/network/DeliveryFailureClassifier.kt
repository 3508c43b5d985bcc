/*
 * Decides from a failure code whether a delivery failure may be retried.
 */
package com.taltavex.core.network

interface DeliveryFailureClassifier {
    fun isRetryable(code: String): Boolean
}
