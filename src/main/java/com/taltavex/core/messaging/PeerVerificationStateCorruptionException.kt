/*
 * Signals that stored peer verification state is unreadable or inconsistent.
 */
package com.taltavex.core.messaging

class PeerVerificationStateCorruptionException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
