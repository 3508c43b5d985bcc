/*
 * Tracks whether authenticated backend work is paused and which generation of attempts may still
 * act, with every mutable field guarded by monitor. beginAttempt captures the generation, and the
 * attempt later presents it to admit, latch and current, so anything started before an advance or
 * invalidation is refused. The three factories differ in whether failures latch, whether a durable
 * recorder is captured for each attempt, and whether credentials are checked. A prekey publication
 * recorded through recordVerifiedGeneration lets advanceAfterVerifiedProbe rebind the epoch and
 * bump the generation.
 */
package com.taltavex.core.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Sticky in-memory transition recorder for backend authorization rejections.
 *
 * AUTH_REQUIRED pauses future authenticated network work once it is set.
 */
class BackendAuthorizationSession private constructor(
    private val latchFailures: Boolean,
    initiallyRequired: Boolean,
    private val captureRequiredRecorder: (() -> BackendAuthorizationRequestRecorder)?,
    private val acceptsCredential: ((BackendEndpoint, BackendAccessToken) -> Boolean)?,
) {
    companion object {
        fun captured(initiallyRequired: Boolean = false): BackendAuthorizationSession =
            BackendAuthorizationSession(
                latchFailures = true,
                initiallyRequired = initiallyRequired,
                captureRequiredRecorder = null,
                acceptsCredential = null,
            )

        /**
         * This factory never latches, so latch and recordVerifiedGeneration always refuse and
         * advanceAfterVerifiedProbe always returns false.
         */
        internal fun stateless(): BackendAuthorizationSession =
            BackendAuthorizationSession(
                latchFailures = false,
                initiallyRequired = false,
                captureRequiredRecorder = null,
                acceptsCredential = null,
            )

        internal fun durable(
            initiallyRequired: Boolean,
            captureRequiredRecorder: () -> BackendAuthorizationRequestRecorder,
            acceptsCredential: (BackendEndpoint, BackendAccessToken) -> Boolean,
        ): BackendAuthorizationSession =
            BackendAuthorizationSession(
                latchFailures = true,
                initiallyRequired = initiallyRequired,
                captureRequiredRecorder = captureRequiredRecorder,
                acceptsCredential = acceptsCredential,
            )
    }

    /**
     * The state is seeded from initiallyRequired, and nothing in this class sets it back to OPEN
     * once it is AUTH_REQUIRED.
     */
    private val mutableState = MutableStateFlow(
        if (initiallyRequired) {
            BackendAuthorizationState.AUTH_REQUIRED
        } else {
            BackendAuthorizationState.OPEN
        }
    )
    val state: StateFlow<BackendAuthorizationState> = mutableState.asStateFlow()

    val isAuthRequired: Boolean
        get() = state.value == BackendAuthorizationState.AUTH_REQUIRED

    /**
     * Captures the current generation and, for durable sessions, a fresh request recorder.
     */
    internal fun beginAttempt(): BackendAuthorizationAttempt = synchronized(monitor) {
        BackendAuthorizationAttempt(this, generation, captureRequiredRecorder?.invoke())
    }

    internal fun recordVerifiedPreKeyPublication(response: BackendHttpResponse) {
        response.authorizationAttempt?.recordVerifiedPublication(this)
    }

    internal fun recordVerifiedGeneration(expectedGeneration: Long) = synchronized(monitor) {
        // The mark is set only while latching is enabled, the session is open and not invalidated,
        // and the generation still equals the one the attempt captured.
        if (latchFailures &&
            !invalidated &&
            !isAuthRequired &&
            generation == expectedGeneration
        ) {
            verifiedPublicationGeneration = generation
        }
    }

    /**
     * Advances only after a verified publication was recorded in the current generation;
     * otherwise the old epoch is kept.
     */
    internal fun advanceAfterVerifiedProbe(rebindEpoch: () -> Unit): Boolean = synchronized(monitor) {
        if (!latchFailures || invalidated || isAuthRequired) return@synchronized false
        val verifiedGeneration = verifiedPublicationGeneration ?: return@synchronized false
        // For example, a mark recorded at generation 3 with the generation still at 3 advances it
        // to 4 and clears the mark. At Long.MAX_VALUE the increment is refused rather than allowed
        // to wrap.
        if (verifiedGeneration != generation || generation == Long.MAX_VALUE) {
            return@synchronized false
        }
        // The epoch is rebound inside the lock before the increment, so if rebindEpoch throws, the
        // generation and the mark stay unchanged.
        rebindEpoch()
        generation += 1L
        verifiedPublicationGeneration = null
        true
    }

    private val monitor = Any()
    private var generation = 0L
    /**
     * Set by a credential mismatch or a storage failure and never cleared here; once set, it
     * refuses every later admission, latch and current check.
     */
    private var invalidated = false
    private var verifiedPublicationGeneration: Long? = null

    internal fun current(expectedGeneration: Long): Boolean = synchronized(monitor) {
        !invalidated && generation == expectedGeneration
    }

    /**
     * Pauses the session only when latching is enabled and the caller's generation is still
     * current, and reports whether the pause was applied.
     */
    internal fun latch(expectedGeneration: Long): Boolean = synchronized(monitor) {
        if (latchFailures && !invalidated && generation == expectedGeneration) {
            mutableState.value = BackendAuthorizationState.AUTH_REQUIRED
            true
        } else {
            false
        }
    }

    internal fun admit(
        expectedGeneration: Long,
        endpoint: BackendEndpoint,
        credential: BackendAccessToken,
    ): BackendAuthorizationAdmission = synchronized(monitor) {
        if (invalidated || generation != expectedGeneration || isAuthRequired) {
            return@synchronized BackendAuthorizationAdmission.AUTH_REQUIRED
        }
        val accepts = acceptsCredential
        if (accepts != null && !accepts(endpoint, credential)) {
            // A rejected credential both invalidates and pauses the session, and the caller gets
            // MISMATCH instead of AUTH_REQUIRED.
            invalidated = true
            mutableState.value = BackendAuthorizationState.AUTH_REQUIRED
            return@synchronized BackendAuthorizationAdmission.MISMATCH
        }
        BackendAuthorizationAdmission.ADMITTED
    }

    /**
     * Attempts call this when the recorder fails, pausing and invalidating the session so that
     * later admissions are refused.
     */
    internal fun invalidateAfterStorageFailure() = synchronized(monitor) {
        invalidated = true
        verifiedPublicationGeneration = null
        mutableState.value = BackendAuthorizationState.AUTH_REQUIRED
    }

    override fun toString(): String = "BackendAuthorizationSession([REDACTED])"
}
