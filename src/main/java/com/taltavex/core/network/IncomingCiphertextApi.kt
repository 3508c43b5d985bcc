/*
 * Declares the server calls that fetch, page through and acknowledge incoming ciphertexts, each
 * returning a NetworkResult.
 */
package com.taltavex.core.network

interface IncomingCiphertextApi {
    /**
     * This is the only fetch an implementation must provide. The default
     * fetchPendingCiphertextPage builds on it, passes the limit through and ignores the cursor.
     */
    suspend fun fetchPendingCiphertexts(limit: Int = 100): NetworkResult<List<IncomingCiphertextEnvelope>>

    // Without paging support, the whole unpaged fetch is returned as a single final page.
    suspend fun fetchPendingCiphertextPage(
        cursor: String? = null,
        limit: Int = 100,
    ): NetworkResult<IncomingCiphertextPage> = when (val legacy = fetchPendingCiphertexts(limit)) {
        is NetworkResult.Failure -> legacy
        is NetworkResult.Success -> NetworkResult.Success(
            IncomingCiphertextPage(
                messages = legacy.value,
                unavailable = emptyList(),
                nextCursor = null,
                pagingSupported = false,
            )
        )
    }

    /**
     * Pairs the server envelope id with the message id for the acknowledgement.
     */
    suspend fun acknowledgeCiphertext(
        serverEnvelopeId: String,
        messageId: String,
    ): NetworkResult<CiphertextAckReceipt>
}
