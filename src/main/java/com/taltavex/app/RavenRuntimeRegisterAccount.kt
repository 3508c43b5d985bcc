package com.taltavex.app

import com.taltavex.core.network.BackendProfileBindingException
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.PendingRegistrationConflictException
import com.taltavex.core.network.PublicEnrollmentApi
import com.taltavex.core.network.RegistrationSessionConflictException
import kotlinx.coroutines.sync.withLock

/**
 * Returns null on success, otherwise an error code string.
 */
internal suspend fun RavenRuntime.registerAccountCode(
    username: String,
    displayName: String
): String? {
    return try {
        // The outer mutex serializes whole registrations, while protocolMutex is taken only around
        // each store access.
        outgoingOperationMutex.withLock {
            operations.requireOpen()
            val existing = protocolMutex.withLock { backendSessionStore.load() }
            if (existing != null) {
                // "@Alice " becomes "alice"; a match with the stored account counts as success and
                // returns null.
                val normalized = username.trim().removePrefix("@").lowercase()
                if (existing.accountId == normalized) null
                else "ACCOUNT_ALREADY_CONFIGURED"
            } else {
                val attempt = try {
                    protocolMutex.withLock {
                        pendingRegistration.prepare(BuildConfig.RAVEN_BACKEND_URL, username, displayName)
                    }
                } catch (e: PendingRegistrationConflictException) {
                    // Returning from the outer lambda makes this code the function's result.
                    return@withLock "REGISTRATION_ATTEMPT_CONFLICT"
                } catch (e: IllegalArgumentException) {
                    return@withLock "INVALID_REGISTRATION"
                }
                // The network call runs without holding protocolMutex.
                when (val result = PublicEnrollmentApi(
                    BuildConfig.RAVEN_BACKEND_URL,
                    createRavenBackendHttpEngine()
                ).register(attempt)) {
                    is NetworkResult.Success -> {
                        try {
                            protocolMutex.withLock { pendingRegistration.complete(attempt, result.value) }
                            null
                        } catch (e: RegistrationSessionConflictException) {
                            "ACCOUNT_ALREADY_CONFIGURED"
                        }
                    }

                    is NetworkResult.Failure -> {
                        if (result.code == "USERNAME_TAKEN") {
                            // Only a USERNAME_TAKEN rejection discards the prepared attempt; every
                            // other failure code leaves it in place.
                            protocolMutex.withLock { pendingRegistration.discardRejected(attempt) }
                        }
                        result.code
                    }
                }
            }
        }
    } catch (failure: BackendProfileBindingException) {
        // Binding failures raised anywhere in the flow are mapped to a code instead of
        // propagating.
        backendProfileRegistrationFailureCode(failure)
    } catch (e: RegistrationSessionConflictException) {
        "ACCOUNT_ALREADY_CONFIGURED"
    }
}
