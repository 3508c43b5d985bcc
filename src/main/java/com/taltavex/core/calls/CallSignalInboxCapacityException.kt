/*
 * An internal IllegalStateException subtype for inbox capacity that carries only a message.
 */
package com.taltavex.core.calls

internal class CallSignalInboxCapacityException(
    message: String,
) : IllegalStateException(message)
