/*
 * Abstracts how suspending media work is run: runPreparation falls back to run, and Direct runs
 * the block inline.
 */
package com.taltavex.core.messaging

interface MediaOperationRunner {
    suspend fun <T> run(block: suspend () -> T): T

    suspend fun <T> runPreparation(block: suspend () -> T): T = run(block)

    object Direct : MediaOperationRunner {
        override suspend fun <T> run(block: suspend () -> T): T = block()
    }
}
