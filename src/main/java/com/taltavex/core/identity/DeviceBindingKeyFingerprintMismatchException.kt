/*
 * Signals, as a fixed-message IllegalStateException, that a device-binding key mismatches
 * persisted enrollment provenance.
 */
package com.taltavex.core.identity

class DeviceBindingKeyFingerprintMismatchException : IllegalStateException(
    "RAVEN device-binding key does not match persisted enrollment provenance",
)
