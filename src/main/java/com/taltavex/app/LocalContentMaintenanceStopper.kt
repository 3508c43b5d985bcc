/*
 * Stops the given content maintenance and suspends until it has finished.
 */
package com.taltavex.app

private class LocalContentMaintenanceStopper {
    suspend operator fun invoke(maintenance: RuntimeContentMaintenance) {
        maintenance.stopAndJoin()
    }
}
