/*
 * Signals that the database key cannot be provided, as an IllegalStateException.
 */
package com.taltavex.core.database

class DatabaseKeyUnavailableException(
    message: String,
    cause: Throwable? = null
) : IllegalStateException(message, cause)
