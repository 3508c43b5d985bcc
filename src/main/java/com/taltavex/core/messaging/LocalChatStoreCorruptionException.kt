/*
 * Extends IllegalStateException, so handlers that catch that type also catch this store-corruption
 * error.
 */
package com.taltavex.core.messaging

class LocalChatStoreCorruptionException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
