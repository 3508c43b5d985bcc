/*
 * Captures call state and generation alongside an optional trust context.
 */
package com.taltavex.core.calls

data class LiveCallTrustRuntimeSnapshot(
    val state: CallState,
    val callGeneration: Long,
    val context: LiveCallTrustContext?,
)
