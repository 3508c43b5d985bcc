/*
 * Holds the version marker string for the device enrollment protocol.
 */
package com.taltavex.core.network

object RavenDeviceEnrollmentProtocol {
    const val V1: String = "RAVEN_DEVICE_ENROLLMENT_V1"
}
