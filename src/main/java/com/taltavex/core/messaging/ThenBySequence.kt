/*
 * Wraps another reaction comparator and settles the ties it leaves by sequence.
 */
package com.taltavex.core.messaging

import kotlin.comparisons.compareValues

class ThenBySequence(private val previous: Comparator<StoredReaction>) : Comparator<StoredReaction> {
        override fun compare(a: StoredReaction, b: StoredReaction): Int {
            val previousComparison = previous.compare(a, b)
            // Chained as ThenBySequence(ThenByDeviceId(IssuedAtComparator())), this sorts by time,
            // then device, then sequence.
            return if (previousComparison != 0) previousComparison else compareValues(a.sequence, b.sequence)
        }
    }
