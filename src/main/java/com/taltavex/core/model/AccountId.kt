/*
 * Wraps an account identifier string in its own type, inlined to String where possible.
 */
package com.taltavex.core.model

@JvmInline value class AccountId(val value: String)
