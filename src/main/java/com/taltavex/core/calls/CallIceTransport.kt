/*
 * Validates ICE result codes: 1 to 128 characters, each A–Z, 0–9 or underscore, so "ICE_TIMEOUT"
 * passes but "ice_timeout" throws IllegalArgumentException.
 */
package com.taltavex.core.calls

internal fun requireValidIceCode(code: String) {
    require(code.isNotBlank() && code.length <= 128) { "ICE result code is invalid" }
    require(code.all { it in 'A'..'Z' || it in '0'..'9' || it == '_' }) {
        "ICE result code must be canonical uppercase ASCII"
    }
}
