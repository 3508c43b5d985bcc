package com.taltavex.core.calls

/**
 * sharedTerminalPriority builds a terminal-priority coordinator around a caller-supplied delivery
 * coordinator.
 */
public class LiveCallRuntimeAssembly internal constructor(
    public val runtime: AutomaticMediaKeyCallRuntime,
    public val durableDelivery: DurableIncomingCallSignalDeliveryCoordinator,
    public val terminalPriority: DurableCallTerminalPriorityCoordinator,
    internal val signalHandler: DurableIncomingCallSignalHandler,
    internal val sharedTerminalPriority:
        (DurableIncomingCallSignalDeliveryCoordinator) -> DurableCallTerminalPriorityCoordinator,
)
