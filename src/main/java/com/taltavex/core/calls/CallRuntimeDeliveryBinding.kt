package com.taltavex.core.calls

/**
 * Pairs the incoming call signal handler with its
 * [DurableIncomingCallSignalDeliveryCoordinator].
 */
class CallRuntimeDeliveryBinding internal constructor(
    val signalHandler: DurableIncomingCallSignalHandler,
    val delivery: DurableIncomingCallSignalDeliveryCoordinator,
)
