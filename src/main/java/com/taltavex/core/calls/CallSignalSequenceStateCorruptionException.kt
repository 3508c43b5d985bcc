/*
 * IllegalStateException subtype with a message and an optional cause that defaults to null.
 */
package com.taltavex.core.calls

class CallSignalSequenceStateCorruptionException(
    message: String,
    cause: Throwable? = null
) : IllegalStateException(message, cause)
