package com.taltavex.core.security

/** The reason for an app lock authentication request. */
enum class AppLockAuthenticationPurpose { UNLOCK, ENABLE, DISABLE }
