/*
 * Ends ephemeral media access by closing the given access object.
 */
package com.taltavex.app

import com.taltavex.core.messaging.EphemeralMediaAccess

private class ReadyEphemeralMedia {
    suspend operator fun invoke(access: EphemeralMediaAccess) {
        access.close()
    }
}
