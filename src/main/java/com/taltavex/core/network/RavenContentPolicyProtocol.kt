/*
 * Protocol marker strings and time bounds: a seven-day maximum lifetime and five minutes of clock
 * skew, in milliseconds.
 */
package com.taltavex.core.network

object RavenContentPolicyProtocol {
    const val HINT_V1: String = "RAVEN_CONTENT_POLICY_V1"
    const val ONE_VIEW_V1: String = "RAVEN_ONE_VIEW_V1"
    const val MAX_LIFETIME_MILLIS: Long = 7L * 24L * 60L * 60L * 1_000L
    const val CLOCK_SKEW_MILLIS: Long = 5L * 60L * 1_000L
}
