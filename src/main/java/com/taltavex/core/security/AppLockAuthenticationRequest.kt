package com.taltavex.core.security

/**
 * A reference-equality token for one in-flight authentication request. A new
 * instance is created for each attempt so callbacks for an older request
 * cannot complete a newer one.
 */
class AppLockAuthenticationRequest internal constructor(
    val purpose: AppLockAuthenticationPurpose,
)
