package com.taltavex.core.identity

/**
 * The enrolled key material is absent or cannot be used.
 */
class DeviceBindingKeyUnavailableException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
