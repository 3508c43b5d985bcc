/*
 * Wraps a push routing token, checking its length and characters, and keeps the raw value out of
 * toString.
 */
package com.taltavex.core.network

class PushRoutingToken private constructor(private val raw: String) {
    internal fun requestValue(): String = raw

    override fun toString(): String = "PushRoutingToken([REDACTED])"

    companion object {
        fun opaque(value: String): PushRoutingToken {
            // Allows 1 to 4096 characters, each printable ASCII from '!' to '~'. Spaces and
            // control characters are rejected.
            require(
                value.length in 1..4096 && value.all { it.code in 0x21..0x7e },
            ) { "Invalid push routing token" }
            return PushRoutingToken(value)
        }
    }
}
