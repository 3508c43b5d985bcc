/*
 * Rejects refresh codes that are blank, longer than 128 characters, or contain anything except
 * A–Z, 0–9 and underscore.
 */
package com.taltavex.core.calls

internal fun requireValidTurnRefreshCode(code: String) {
    require(code.isNotBlank() && code.length <= 128) { "TURN refresh code is invalid" }
    require(code.all { character -> character in 'A'..'Z' || character in '0'..'9' || character == '_' }) {
        "TURN refresh code must be canonical uppercase ASCII"
    }
}
