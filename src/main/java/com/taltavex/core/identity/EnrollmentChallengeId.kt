/*
 * Typed wrapper for a challenge id, which the signing payload encodes as UTF-8.
 */
package com.taltavex.core.identity

@JvmInline
value class EnrollmentChallengeId(
    val value: String,
)
