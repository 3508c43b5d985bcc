package com.taltavex.core.security

/** App lock error codes. */
enum class AppLockFailure {
    DEVICE_LOCK_REQUIRED,
    AUTHENTICATION_CANCELLED,
    AUTHENTICATION_UNAVAILABLE,
    /**
     * The enabled change could not be persisted, so the previous policy stays.
     */
    SETTINGS_NOT_SAVED,
}
