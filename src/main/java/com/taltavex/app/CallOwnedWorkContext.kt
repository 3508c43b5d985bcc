package com.taltavex.app

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Context element marking a coroutine as call-owned work. */
internal class CallOwnedWorkContext : AbstractCoroutineContextElement(Key) {
    /**
     * The companion doubles as the key, so context[CallOwnedWorkContext] finds this element.
     */
    companion object Key : CoroutineContext.Key<CallOwnedWorkContext>
}
