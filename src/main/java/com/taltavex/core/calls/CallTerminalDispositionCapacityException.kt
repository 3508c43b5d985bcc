package com.taltavex.core.calls

/** Thrown when no capacity remains for terminal dispositions. */
class CallTerminalDispositionCapacityException(message: String) : IllegalStateException(message)
