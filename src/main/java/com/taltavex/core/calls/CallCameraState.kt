/*
 * Camera availability, facing direction and switch progress or failure for a call; facing is null
 * after close.
 */
package com.taltavex.core.calls

data class CallCameraState(
    val available: Boolean,
    val frontFacing: Boolean?,
    val switching: Boolean = false,
    val failed: Boolean = false,
)
