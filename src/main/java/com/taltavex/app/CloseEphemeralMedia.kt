/*
 * Calls close on the given ephemeral media access and suspends until it returns.
 */
package com.taltavex.app

import com.taltavex.core.messaging.EphemeralMediaAccess

internal suspend fun closeEphemeralMedia(access: EphemeralMediaAccess) {
    access.close()
}
