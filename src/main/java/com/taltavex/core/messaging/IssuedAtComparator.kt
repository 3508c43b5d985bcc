/*
 * Orders stored reactions by issuedAt, ascending; equal timestamps compare as zero.
 */
package com.taltavex.core.messaging

import kotlin.comparisons.compareValues

class IssuedAtComparator : Comparator<StoredReaction> {

    override fun compare(a: StoredReaction, b: StoredReaction): Int =
        compareValues(a.issuedAt, b.issuedAt)
}
