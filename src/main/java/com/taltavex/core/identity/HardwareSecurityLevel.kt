/*
 * States where a key is held; only the first two count as hardware-backed.
 */
package com.taltavex.core.identity

enum class HardwareSecurityLevel {
    STRONGBOX,
    TRUSTED_ENVIRONMENT,
    SOFTWARE,
    UNKNOWN,
}
