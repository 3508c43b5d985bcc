/*
 * Published view of Black mode: whether it is on, whether a change is in progress, and the last
 * failure.
 */
package com.taltavex.core.security

data class BlackModeSnapshot(
    val enabled: Boolean,
    val changing: Boolean = false,
    val error: BlackModeError? = null
)
