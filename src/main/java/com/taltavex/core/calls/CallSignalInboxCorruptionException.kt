/*
 * An internal IllegalStateException subtype with a message and an optional cause that defaults to
 * null.
 */
package com.taltavex.core.calls

internal class CallSignalInboxCorruptionException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
