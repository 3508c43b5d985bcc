/*
 * Wraps a signal id string, which requireCanonicalUuid checks on construction.
 */
package com.taltavex.core.calls

@JvmInline
value class CallSignalId(val value: String) {
    init {
        requireCanonicalUuid(value, "Call signal id")
    }
}
