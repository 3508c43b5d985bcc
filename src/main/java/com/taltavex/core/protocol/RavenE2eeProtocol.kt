/*
 * Holds two constant protocol name strings, one for each version.
 */
package com.taltavex.core.protocol

/**
 * E2EE protocol identifiers.
 */
object RavenE2eeProtocol {
    const val V2 = "RAVEN_SIGNAL_PQXDH_V2"

    const val V1 = "RAVEN_SIGNAL_PQXDH_V1"
}
