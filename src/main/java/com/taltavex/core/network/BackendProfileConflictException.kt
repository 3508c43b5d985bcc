package com.taltavex.core.network

/**
 * Thrown when the requested profile differs from the one that owns local data.
 */
class BackendProfileConflictException : BackendProfileBindingException("A different local backend profile owns this database")
