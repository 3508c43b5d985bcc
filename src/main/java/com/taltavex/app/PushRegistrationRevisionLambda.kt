package com.taltavex.app

import kotlinx.coroutines.CoroutineScope

/**
 * Each invocation calls next() afresh; the receiver scope is ignored.
 */
private class PushRegistrationRevisionLambda(private val runtime: RavenRuntime) : suspend CoroutineScope.() -> Long {
    // Takes the next revision number from the runtime's registration sequence.
    override suspend fun invoke(scope: CoroutineScope): Long = runtime.pushRegistrationSequence.next()
}
