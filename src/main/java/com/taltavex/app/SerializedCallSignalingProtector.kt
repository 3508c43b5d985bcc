package com.taltavex.app

import com.taltavex.core.calls.CallSignalingFrame
import com.taltavex.core.calls.CallSignalingProtectionResult
import com.taltavex.core.calls.CallSignalingProtector
import com.taltavex.core.calls.PersistentLibSignalCallSignalingProtector
import com.taltavex.core.network.RecipientDeviceKeyBundle
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Call signaling protection serialized by the protocol mutex, so that
 * PersistentLibSignalCallSignalingProtector only runs while the lock is held.
 */
internal class SerializedCallSignalingProtector(
    private val protocolMutex: Mutex,
    private val persistentProtector: PersistentLibSignalCallSignalingProtector,
) : CallSignalingProtector {
    /**
     * Callers run one at a time, and only while holding protocolMutex.
     */
    override suspend fun protect(
        frame: CallSignalingFrame,
        recipient: RecipientDeviceKeyBundle,
    ): CallSignalingProtectionResult = protocolMutex.withLock {
        // Mutex is not reentrant: calling this from code already holding protocolMutex suspends
        // forever. withLock releases the lock even if protect throws.
        persistentProtector.protect(frame, recipient)
    }

}
