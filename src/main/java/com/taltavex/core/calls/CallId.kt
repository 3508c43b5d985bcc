package com.taltavex.core.calls

/** Call identifier; must be a canonical UUID. */
@JvmInline
value class CallId(val value: String) {
    /**
     * Every CallId instance has passed requireCanonicalUuid, since construction always runs this
     * check.
     */
    init { requireCanonicalUuid(value, "Call id") }
}
