/*
 * Signals, as an IllegalStateException, that a fanout plan changed.
 */
package com.taltavex.core.protocol

class FanoutPlanChangedException(message: String) : IllegalStateException(message)
