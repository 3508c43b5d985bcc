/*
 * Suspend function that reconciles ephemeral message retention with argument 100 and returns the
 * reported Int.
 */
package com.taltavex.app

import com.taltavex.core.messaging.EphemeralMessageAccess

internal class LocalContentWork(
    private val retention: EphemeralMessageAccess,
) : suspend () -> Int {
    override suspend fun invoke(): Int = retention.reconcile(100)
}
