/*
 * A single-method interface, so a lambda can supply observations, or null.
 */
package com.taltavex.core.messaging

fun interface MessageRetentionTimeSource {
    fun observe(): MessageRetentionTimeObservation?
}
