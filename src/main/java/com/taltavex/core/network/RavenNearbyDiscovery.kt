/*
 * Nearby discovery outcome: the people found and an expiry given in seconds.
 */
package com.taltavex.core.network

data class RavenNearbyDiscovery(
    val people: List<RavenDirectoryPerson>,
    val expiresInSeconds: Int
)
