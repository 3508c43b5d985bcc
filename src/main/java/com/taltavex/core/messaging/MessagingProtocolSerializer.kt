/*
 * Runs a suspending block and returns its value; implementations choose how calls are serialized.
 */
package com.taltavex.core.messaging

interface MessagingProtocolSerializer {
    suspend fun <T> serialized(block: suspend () -> T): T
}
