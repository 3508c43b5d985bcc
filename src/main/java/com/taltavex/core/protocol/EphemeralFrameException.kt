/*
 * Error type that carries a string code as its message.
 */
package com.taltavex.core.protocol

internal class EphemeralFrameException(
    val code: String
) : IllegalStateException(code)
