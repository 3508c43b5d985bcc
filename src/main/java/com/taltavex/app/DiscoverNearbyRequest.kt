/*
 * Forwards a nearby-discovery request with coordinates and session id straight to the API,
 * returning its network result unchanged.
 */
package com.taltavex.app

import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.RavenNearbyApi
import com.taltavex.core.network.RavenNearbyDiscovery

private suspend fun discoverNearbyRequest(
    api: RavenNearbyApi,
    latitude: Double,
    longitude: Double,
    sessionId: String,
): NetworkResult<RavenNearbyDiscovery> = api.discoverNearby(latitude, longitude, sessionId)
