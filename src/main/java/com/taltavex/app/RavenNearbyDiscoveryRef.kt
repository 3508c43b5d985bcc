/*
 * Wraps a runtime's nearby discovery as a callable, passing latitude, longitude and label straight
 * through and returning its network result.
 */
package com.taltavex.app

import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.RavenNearbyDiscovery

internal class RavenNearbyDiscoveryRef(private val receiver: RavenRuntime) {
  suspend operator fun invoke(
    latitude: Double,
    longitude: Double,
    label: String
  ): NetworkResult<RavenNearbyDiscovery> =
    receiver.discoverNearby(latitude, longitude, label)
}
