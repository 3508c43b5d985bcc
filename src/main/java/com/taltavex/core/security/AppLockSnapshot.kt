package com.taltavex.core.security

/** Immutable app-access state. */
data class AppLockSnapshot(
    val enabled: Boolean,
    val locked: Boolean,
    val foreground: Boolean = false,
    val authenticating: Boolean = false,
    val failure: AppLockFailure? = null,
)
