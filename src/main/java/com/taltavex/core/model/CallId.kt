/*
 * Wraps a call identifier string in its own type, inlined to String where possible.
 */
package com.taltavex.core.model

@JvmInline value class CallId(val value: String)
