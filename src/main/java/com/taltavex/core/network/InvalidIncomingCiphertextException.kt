/*
 * An IllegalArgumentException subtype for rejecting malformed incoming ciphertext.
 */
package com.taltavex.core.network

class InvalidIncomingCiphertextException(
    message: String,
    cause: Throwable? = null,
) : IllegalArgumentException(message, cause)
