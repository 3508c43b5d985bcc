/*
 * Holds the version marker string for the device link protocol.
 */
package com.taltavex.core.network

object RavenDeviceLinkProtocol {
    const val V1: String = "RAVEN_DEVICE_LINK_V1"
}
