/*
 * Shared retention window and strict UTF-8 conversion for stored scope strings.
 */
package com.taltavex.core.calls

/**
 * 180,000 milliseconds is three minutes.
 */
const val CALL_TERMINAL_RETENTION_MILLIS: Long = 180_000

internal fun String.terminalUtf8(maximum: Int): ByteArray {
    require('\u0000' !in this) { "Invalid terminal scope string" }
    val encoded = encodeToByteArray(throwOnInvalidSequence = true)
    // The message lambda zeroes the encoded bytes before the failure is thrown.
    require(encoded.size in 1..maximum) {
        encoded.fill(0)
        "Invalid terminal scope string length"
    }
    return encoded
}
