package com.taltavex.core.calls

/**
 * Process-wide call media priority gate.
 */
object ProcessCallMediaPriority {
    /**
     * One shared instance, so every caller in the process uses the same gate.
     */
    val gate = CallMediaPriorityGate()
}
