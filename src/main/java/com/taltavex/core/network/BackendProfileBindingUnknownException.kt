package com.taltavex.core.network

/**
 * Thrown when sensitive local data exists but no backend profile claims it.
 */
class BackendProfileBindingUnknownException(
    cause: Throwable? = null,
) : BackendProfileBindingException("Local data cannot be assigned to an unknown backend profile", cause)
