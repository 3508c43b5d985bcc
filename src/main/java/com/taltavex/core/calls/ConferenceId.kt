package com.taltavex.core.calls

/** Opaque shared identifier for one conference call. */
data class ConferenceId(val value: String) {
    /**
     * The value is also run through CallId construction, and the result is discarded; a value
     * CallId rejects is rejected here too.
     */
    init { CallId(value) }
}
