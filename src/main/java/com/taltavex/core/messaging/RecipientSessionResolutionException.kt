/*
 * Resolution failure whose code doubles as its message, with a permanence flag.
 */
package com.taltavex.core.messaging

class RecipientSessionResolutionException(
    val code: String,
    val permanent: Boolean,
    cause: Throwable? = null,
) : IllegalStateException(code, cause)
