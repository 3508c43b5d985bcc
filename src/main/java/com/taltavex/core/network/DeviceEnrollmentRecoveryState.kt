/*
 * Shared precondition checks that throw IllegalArgumentException through require when a value is
 * malformed; the local-state types call requireValidFingerprint from their init blocks.
 */
package com.taltavex.core.network

internal fun requireValidFingerprint(value: String) {
    // Accepts exactly 64 lowercase hex digits, so an uppercase "A" or a 63-character value is
    // rejected.
    require(value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }) {
        "Invalid device-binding public-key fingerprint"
    }
}

internal fun requireValidMetadata(metadata: AndroidDeviceClientMetadata) {
    require(metadata.appVersionName.isNotBlank() && metadata.appVersionName.length <= 64) {
        "Invalid enrollment app version"
    }
    require(metadata.appVersionCode > 0L) { "Invalid enrollment app version code" }
    require(metadata.osApiLevel >= 28) { "Invalid enrollment OS API level" }
    require(metadata.manufacturer.isNotBlank() && metadata.manufacturer.length <= 128) {
        "Invalid enrollment manufacturer"
    }
    require(metadata.model.isNotBlank() && metadata.model.length <= 128) { "Invalid enrollment model" }
}
