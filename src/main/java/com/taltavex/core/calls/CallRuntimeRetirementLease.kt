/*
 * A token that holds an owner object; only this module can construct it.
 */
package com.taltavex.core.calls

class CallRuntimeRetirementLease internal constructor(
    internal val owner: Any,
)
