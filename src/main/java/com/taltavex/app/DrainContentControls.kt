/*
 * Tells the ephemeral capability coordinator to drain its controls and suspends until that
 * returns.
 */
package com.taltavex.app

import com.taltavex.core.messaging.EphemeralCapabilityCoordinator

internal suspend fun drainContentControls(
    coordinator: EphemeralCapabilityCoordinator,
) {
    coordinator.drainControls()
}
