/*
 * IllegalStateException subtype for replay capacity errors, built from a message only.
 */
package com.taltavex.core.calls

class CallSignalReplayCapacityException(message: String) : IllegalStateException(message)
