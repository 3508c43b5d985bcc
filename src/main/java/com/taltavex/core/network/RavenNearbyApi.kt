/*
 * Contract for finding nearby people from coordinates and a session, wrapped in NetworkResult.
 */
package com.taltavex.core.network

interface RavenNearbyApi {
    suspend fun discoverNearby(
        latitude: Double,
        longitude: Double,
        sessionId: String,
    ): NetworkResult<RavenNearbyDiscovery>
}
