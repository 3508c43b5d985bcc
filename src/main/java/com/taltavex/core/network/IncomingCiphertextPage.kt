/*
 * Carries one fetched page: the delivered envelopes, the unavailable entries, and the cursor for
 * the next page, or null.
 */
package com.taltavex.core.network

class IncomingCiphertextPage(
    val messages: List<IncomingCiphertextEnvelope>,
    val unavailable: List<UnavailableIncomingCiphertext>,
    val nextCursor: String?,
    val pagingSupported: Boolean,
) {
    /**
     * Prints only counts and whether a cursor exists, never envelope contents.
     */
    override fun toString(): String = "IncomingCiphertextPage(" +
        "messages=${messages.size}, " +
        "unavailable=${unavailable.size}, " +
        "hasNext=${nextCursor != null}, " +
        "pagingSupported=$pagingSupported" +
        ")"
}
