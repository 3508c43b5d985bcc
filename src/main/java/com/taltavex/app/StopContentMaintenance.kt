package com.taltavex.app

/**
 * Calls stopAndJoin on the content maintenance and suspends until it returns.
 */
internal suspend fun stopContentMaintenance(maintenance: RuntimeContentMaintenance) {
    maintenance.stopAndJoin()
}
