/*
 * Uploads a serialized pre-key bundle and reports the outcome as a NetworkResult.
 */
package com.taltavex.core.network

import com.taltavex.core.protocol.SerializedSignalPreKeyBundle

fun interface LocalPreKeyPublisher {
    suspend fun publish(bundle: SerializedSignalPreKeyBundle): NetworkResult<Unit>
}
