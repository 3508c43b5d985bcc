/*
 * Lists four states encrypted storage can be reported in, from unknown through unavailable.
 */
package com.taltavex.feature.securitycenter

enum class EncryptedStorageStatus {
    UNKNOWN,
    OPENING,
    OPEN,
    UNAVAILABLE,
}
