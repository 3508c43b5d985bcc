package com.taltavex.core.calls

/** Thrown when stored terminal disposition data cannot be represented faithfully. */
class CallTerminalDispositionCorruptionException(message: String, cause: Throwable? = null) : IllegalStateException(message, cause)
