/*
 * Binds one authenticated request to the session generation captured when it began, and delegates
 * every check and state change to the owning session. admit must run first, because only an
 * ADMITTED prekey publication (PUT to "/v1/devices/me/prekeys") arms recordVerifiedPublication.
 * requireAuthentication latches AUTH_REQUIRED and, when a recorder exists, persists it.
 * runIfCurrent runs work only while the generation is still valid. A storage failure in either one
 * invalidates the session and is rethrown as a persistence exception.
 */
package com.taltavex.core.network

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class BackendAuthorizationAttempt internal constructor(
    private val owner: BackendAuthorizationSession,
    private val generation: Long,
    private val recorder: BackendAuthorizationRequestRecorder?,
) {
    private var admittedPublication = false

    fun admit(
        endpoint: BackendEndpoint,
        credential: BackendAccessToken,
        method: BackendHttpMethod,
        path: String,
    ): BackendAuthorizationAdmission {
        val admission = owner.admit(generation, endpoint, credential)
        if (admission == BackendAuthorizationAdmission.ADMITTED) {
            // This is reassigned on every admitted call, so a later admission for another route
            // clears an earlier publication mark.
            admittedPublication =
                method == BackendHttpMethod.PUT && path == "/v1/devices/me/prekeys"
        }
        return admission
    }

    fun recordVerifiedPublication(expectedOwner: BackendAuthorizationSession) {
        if (owner === expectedOwner && admittedPublication) {
            owner.recordVerifiedGeneration(generation)
        }
    }

    suspend fun requireAuthentication(): Boolean {
        if (!owner.latch(generation)) {
            return false
        }
        // Without a recorder, the in-memory latch alone counts as success.
        val requestRecorder = recorder ?: return true
        return try {
            withContext(NonCancellable + Dispatchers.IO) {
                requestRecorder.recordRequired()
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown before the generic catch so it is not treated as a storage
            // failure.
            throw cancellation
        } catch (_: Exception) {
            owner.invalidateAfterStorageFailure()
            throw BackendAuthorizationPersistenceException()
        }
    }

    suspend fun runIfCurrent(block: () -> Boolean): Boolean {
        if (!owner.current(generation)) {
            return false
        }
        return try {
            recorder?.runIfCurrent(block) ?: block()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            owner.invalidateAfterStorageFailure()
            throw BackendAuthorizationPersistenceException()
        }
    }

    override fun toString(): String = "BackendAuthorizationAttempt([REDACTED])"
}
