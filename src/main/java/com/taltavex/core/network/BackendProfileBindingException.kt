package com.taltavex.core.network

/**
 * Common base for profile-binding failures, sealed so callers can match its subtypes exhaustively.
 */
sealed class BackendProfileBindingException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
