/*
 * Typed wrapper for the string that names a key in the hardware key store.
 */
package com.taltavex.core.identity

@JvmInline
value class HardwareKeyAlias(
    val value: String,
)
