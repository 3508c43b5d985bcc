/*
 * Signals persisted protocol state that fails validation, such as malformed journal values.
 */
package com.taltavex.core.protocol

class ProtocolStateCorruptionException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
