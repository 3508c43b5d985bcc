/*
 * Holds per-call flags for notifying and ringing, plus an optional sound identity.
 */
package com.taltavex.app

internal data class IncomingCallAlertPolicy(
    val notificationAllowed: Boolean,
    val soundAllowed: Boolean,
    val soundIdentity: String?,
)
