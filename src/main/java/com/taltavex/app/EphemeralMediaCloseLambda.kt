package com.taltavex.app

import kotlinx.coroutines.CoroutineScope

/**
 * ephemeralMedia is read at each invocation, not at construction; scope unused.
 */
internal class EphemeralMediaCloseLambda(private val runtime: RavenRuntime) : suspend (CoroutineScope) -> Unit? {
    // Yields null when no ephemeral media is present.
    override suspend fun invoke(scope: CoroutineScope): Unit? = runtime.ephemeralMedia?.close()
}
