/*
 * Reconciles ephemeral messages with a fixed argument of 100 and returns reconcile's Int.
 */
package com.taltavex.app

import com.taltavex.core.messaging.EphemeralMessageAccess

internal suspend fun reconcileEphemeralMessages(
    access: EphemeralMessageAccess,
): Int = access.reconcile(100)
