/*
 * Wraps another reaction comparator and breaks its ties by the actor's device id.
 */
package com.taltavex.core.messaging

import kotlin.comparisons.compareValues

class ThenByDeviceId(private val previous: Comparator<StoredReaction>) : Comparator<StoredReaction> {
        override fun compare(a: StoredReaction, b: StoredReaction): Int {
            val previousComparison = previous.compare(a, b)
            // The device id decides only when the wrapped comparator returns zero, such as for
            // equal issuedAt values.
            return if (previousComparison != 0) previousComparison else compareValues(a.actor.deviceId, b.actor.deviceId)
        }
    }
