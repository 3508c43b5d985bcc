package com.taltavex.core.calls

/**
 * The constructor is private, so only code inside this class can create instances.
 */
class CallMediaKeyAdvertisementContext private constructor(
    val callId: String,
)
