/*
 * Hashes a string with SHA-256 into lowercase hex, two characters per byte.
 */
package com.taltavex.core.calls

import java.security.MessageDigest

internal fun historyDigest(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
