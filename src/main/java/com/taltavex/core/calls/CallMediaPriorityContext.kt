/*
 * Carries a CallMediaPriorityGate.CallLease in a coroutine context, looked up through its
 * companion Key.
 */
package com.taltavex.core.calls

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class CallMediaPriorityContext(val lease: CallMediaPriorityGate.CallLease) : AbstractCoroutineContextElement(
    Key
) {
    companion object Key : CoroutineContext.Key<CallMediaPriorityContext>
}
