/*
 * Pairs a failure category with an optional code from the runtime.
 */
package com.taltavex.app

internal data class CallUiFailure(
    val kind: CallUiFailureKind,
    val code: String? = null
)
