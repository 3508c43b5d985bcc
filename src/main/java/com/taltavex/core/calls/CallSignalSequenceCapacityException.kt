/*
 * IllegalStateException subtype for sequence capacity errors, built from a message only.
 */
package com.taltavex.core.calls

class CallSignalSequenceCapacityException(message: String) : IllegalStateException(message)
