/*
 * Keeps Black mode on unless storage confirms it is off, and publishes a snapshot and a matching
 * policy through two state flows. Every read or change runs under one monitor in the same order:
 * it publishes changing = true, then the loaded or saved value, then changing = false. A failed
 * read or save is remembered and holds the mode on. While the mode is on, message notifications
 * are cleared.
 */
package com.taltavex.core.security

import com.taltavex.core.model.SecurityMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BlackModeController(
    private val storage: BlackModePersistence,
    private val clearMessageNotifications: () -> Unit
) : SecurityPolicyProvider {
    /**
     * Serializes refresh, setEnabled and withNotificationPolicy, so a policy reader never sees a
     * change that is only partly applied.
     */
    private val monitor = Any()
    /**
     * Starts on and changing, so nothing sees the less strict policy before the first load
     * finishes.
     */
    private val mutableState = MutableStateFlow(BlackModeSnapshot(enabled = true, changing = true))
    private val mutablePolicy = MutableStateFlow(effectivePolicy(enabled = true))
    /**
     * Set by a failed read or save; while it is non-null, refresh reports the mode as on even if
     * storage says off.
     */
    private var failClosedError: BlackModeError? = null

    val state: StateFlow<BlackModeSnapshot> = mutableState.asStateFlow()
    override val policy: StateFlow<SecurityPolicy> = mutablePolicy.asStateFlow()

    init { refresh() }

    fun refresh() = synchronized(monitor) {
        publish(enabled = mutableState.value.enabled, changing = true, error = mutableState.value.error)
        // A pending failure keeps Black mode on until it is resolved.
        val enabled = try {
            // A successful load of true clears only a READ failure; a SAVE failure stays until
            // setEnabled succeeds.
            storage.load().also { if (it && failClosedError == BlackModeError.READ) failClosedError = null } ||
                failClosedError != null
        } catch (_: Exception) {
            failClosedError = BlackModeError.READ
            true
        }
        publish(enabled, changing = true, error = failClosedError)
        val cleanupError = if (enabled) clearUnsafeMessages() else null
        publish(enabled, changing = false, error = failClosedError ?: cleanupError)
    }

    fun setEnabled(enabled: Boolean) = synchronized(monitor) {
        // Turning off keeps the current on state visible until the save is verified; turning on
        // applies at once.
        val target = enabled || mutableState.value.enabled
        publish(target, changing = true, error = null)
        val saved = try {
            storage.save(enabled)
            // Reads the value back, so a save that did not stick counts as a failure.
            storage.load() == enabled
        } catch (_: Exception) {
            false
        }

        if (!saved) {
            failClosedError = BlackModeError.SAVE
            publish(enabled = true, changing = true, error = failClosedError)
            clearUnsafeMessages()
            publish(enabled = true, changing = false, error = failClosedError)
            return@synchronized
        }

        failClosedError = null
        publish(enabled, changing = true, error = null)
        val cleanupError = if (enabled) clearUnsafeMessages() else null
        publish(enabled, changing = false, error = cleanupError)
    }

    /**
     * Runs block under the monitor, so the policy cannot change until block returns.
     */
    fun <T> withNotificationPolicy(block: (SecurityPolicy) -> T): T = synchronized(monitor) {
        block(mutablePolicy.value)
    }

    /**
     * Returns NOTIFICATIONS instead of throwing, so a cleanup failure shows up in the snapshot but
     * leaves the mode unchanged.
     */
    private fun clearUnsafeMessages(): BlackModeError? = try {
        clearMessageNotifications()
        null
    } catch (_: Exception) {
        BlackModeError.NOTIFICATIONS
    }

    private fun publish(enabled: Boolean, changing: Boolean, error: BlackModeError?) {
        // Policy is written before state, so a collector of state finds a policy that already
        // matches it.
        mutablePolicy.value = effectivePolicy(enabled)
        mutableState.value = BlackModeSnapshot(enabled, changing, error)
    }

    private companion object {
        /**
         * Screenshots are always off and calls are always relayed, whatever the mode's defaults
         * say; for example, SECURE keeps previews, media download and link previews but loses
         * screenshots.
         */
        fun effectivePolicy(enabled: Boolean): SecurityPolicy =
            (if (enabled) SecurityMode.BLACK else SecurityMode.SECURE).defaultPolicy()
                .copy(screenshotsAllowed = false, relayCalls = true)
    }
}
