package com.taltavex.core.messaging

internal fun validateBasisAccountId(value: String, label: String) {
    require(value.isNotBlank() && value.length <= 128) { "$label must be 1-128 characters" }
    require(value.toByteArray(Charsets.UTF_8).size <= 512) { "$label is too large" }
}

internal fun requireBasisFingerprint(value: String) {
    // Only 64 lowercase hex digits pass; uppercase hex is rejected, not normalized.
    require(value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }) {
        "Identity fingerprint must be lowercase SHA-256 hex"
    }
}
