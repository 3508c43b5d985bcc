/*
 * Declares a suspending call that submits a ciphertext delivery request under an idempotency key.
 */
package com.taltavex.core.network

interface SecureMessagingApi {
    suspend fun submitCiphertext(
        request: CiphertextDeliveryRequest,
        idempotencyKey: String,
    ): NetworkResult<CiphertextDeliveryReceipt>
}
