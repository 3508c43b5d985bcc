/*
 * Accepts only delivery codes of 1 to 128 characters drawn from A-Z, 0-9 and underscore.
 */
package com.taltavex.core.calls

internal fun requireValidDeliveryCode(code: String) {
    require(code.isNotBlank() && code.length <= 128) {
        "Call delivery result code is invalid"
    }
    require(code.all { it in 'A'..'Z' || it in '0'..'9' || it == '_' }) {
        "Call delivery result code must be canonical uppercase ASCII"
    }
}
