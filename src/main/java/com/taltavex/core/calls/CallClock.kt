package com.taltavex.core.calls

// Default wall clock used by the coordinator.
internal val systemCallClock: () -> Long = System::currentTimeMillis
