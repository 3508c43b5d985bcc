/*
 * Keeps app lock state as an immutable snapshot in a StateFlow and changes it under one monitor
 * lock. Callers report foreground and background changes, start authentication with
 * beginAuthentication, and finish it by passing the returned token to authenticationSucceeded or
 * authenticationFailed. Only the token stored as pending is honored, compared by reference.
 * Locking, a policy change, or going to background without preservation clears that token, so a
 * late callback is ignored. Enabling or disabling takes effect only once persistEnabled reports
 * success.
 */
package com.taltavex.core.security

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Lifecycle state machine for app lock. */
class AppLockSession(
    initiallyEnabled: Boolean,
    private val persistEnabled: (Boolean) -> Boolean,
) {
    /**
     * Guards both the snapshot and the pending token so they always change together.
     */
    private val monitor = Any()
    private val mutable = MutableStateFlow(
        AppLockSnapshot(
            enabled = initiallyEnabled,
            locked = initiallyEnabled,
        ),
    )
    /**
     * The only request whose completion is accepted; null means nothing is in flight.
     */
    private var pending: AppLockAuthenticationRequest? = null

    val state: StateFlow<AppLockSnapshot> = mutable.asStateFlow()

    /** Applies a change of the persisted enabled policy. */
    fun synchronizePersistedPolicy(enabled: Boolean) {
        synchronized(monitor) {
            // An unchanged policy is a no-op, so an in-flight request survives; a real change
            // drops it and locks exactly when enabling.
            if (enabled == mutable.value.enabled) return
            pending = null
            mutable.value = mutable.value.copy(
                enabled = enabled,
                locked = enabled,
                authenticating = false,
                failure = null,
            )
        }
    }

    fun onForeground() {
        synchronized(monitor) {
            mutable.value = mutable.value.copy(foreground = true)
        }
    }

    fun onBackground(preserveDeviceCredentialRequest: Boolean = false) {
        synchronized(monitor) {
            // Unless asked to preserve it, drop the in-flight request so its
            // later completion is ignored.
            if (!preserveDeviceCredentialRequest) pending = null
            // Background always relocks when enabled, and authenticating stays true only when a
            // preserved request is still pending.
            mutable.value = mutable.value.copy(
                foreground = false,
                locked = mutable.value.enabled,
                authenticating = pending != null,
                failure = null,
            )
        }
    }

    fun beginAuthentication(
        purpose: AppLockAuthenticationPurpose,
        deviceSecure: Boolean,
    ): AppLockAuthenticationRequest? {
        synchronized(monitor) {
            val current = mutable.value
            // Refusals here leave the state untouched; for example, UNLOCK while already unlocked
            // just returns null.
            if (!current.foreground || pending != null) return null
            if (purpose == AppLockAuthenticationPurpose.UNLOCK &&
                (!current.enabled || !current.locked)
            ) return null
            if (purpose == AppLockAuthenticationPurpose.ENABLE && current.enabled) return null
            if (purpose == AppLockAuthenticationPurpose.DISABLE && !current.enabled) return null
            // Only an insecure device records a failure, and no token is created or stored.
            if (!deviceSecure) {
                mutable.value = current.copy(
                    failure = AppLockFailure.DEVICE_LOCK_REQUIRED,
                )
                return null
            }
            return AppLockAuthenticationRequest(purpose).also {
                pending = it
                mutable.value = current.copy(authenticating = true, failure = null)
            }
        }
    }

    fun authenticationSucceeded(request: AppLockAuthenticationRequest): Boolean {
        synchronized(monitor) {
            val current = mutable.value
            // Stale or foreign tokens, and completion while in background, return false without
            // changing the state.
            if (pending !== request || !current.foreground) return false
            pending = null
            val desired = when (request.purpose) {
                AppLockAuthenticationPurpose.UNLOCK -> current.enabled
                AppLockAuthenticationPurpose.ENABLE -> true
                AppLockAuthenticationPurpose.DISABLE -> false
            }
            // Persisting runs only when the enabled value actually changes, so UNLOCK never
            // persists; an exception thrown by persistEnabled counts as not saved.
            if (desired != current.enabled &&
                runCatching { persistEnabled(desired) }.getOrDefault(false).not()
            ) {
                // The change was not saved: keep the current enabled value.
                mutable.value = current.copy(
                    enabled = current.enabled,
                    locked = current.locked,
                    authenticating = false,
                    failure = AppLockFailure.SETTINGS_NOT_SAVED,
                )
                return false
            }
            mutable.value = current.copy(
                enabled = desired,
                locked = false,
                authenticating = false,
                failure = null,
            )
            return true
        }
    }

    fun authenticationFailed(
        request: AppLockAuthenticationRequest,
        failure: AppLockFailure = AppLockFailure.AUTHENTICATION_CANCELLED,
    ) {
        synchronized(monitor) {
            // Ignoring other tokens stops an older cancelled attempt from clearing a newer
            // attempt's authenticating state.
            if (pending !== request) return
            pending = null
            mutable.value = mutable.value.copy(authenticating = false, failure = failure)
        }
    }

    fun lockNow() {
        synchronized(monitor) {
            // Relocks only when enabled; when disabled, locked becomes false.
            pending = null
            mutable.value = mutable.value.copy(
                locked = mutable.value.enabled,
                authenticating = false,
                failure = null,
            )
        }
    }
}
