/*
 * Drives the alert for one incoming call. reconcile compares the wanted nonce, foreground flag and
 * policy with the last successfully posted presentation. On any change it tears everything down.
 * In the foreground, if sound is allowed, it tries to start a ringtone. It then posts the
 * notification and records it only if the post succeeds. The ringtone and the submitted
 * presentation are the shared state, and close resets both.
 */
package com.taltavex.app

internal class IncomingCallAlerts(
    private val createRingtone: () -> IncomingCallRingtone?,
    private val post: (silent: Boolean, alert: Boolean) -> Boolean,
    private val clearNotification: () -> Unit,
) : AutoCloseable {
    private data class Presentation(
        val nonce: String,
        val foreground: Boolean,
        val policy: IncomingCallAlertPolicy,
    )

    private var ringtone: IncomingCallRingtone? = null
    private var submitted: Presentation? = null

    val foregroundRinging: Boolean
        get() = ringtone != null

    fun stopForegroundSound() {
        val current = ringtone
        ringtone = null
        runCatching { current?.close() }
    }

    fun reconcile(nonce: String?, foreground: Boolean, policy: IncomingCallAlertPolicy) {
        val target = nonce?.takeIf { policy.notificationAllowed }?.let { Presentation(it, foreground, policy) }
        // Returns early only when nothing changed and no ringtone is still owed, so a foreground,
        // sound-allowed target whose ringtone failed to start is retried.
        if (target == submitted && (target == null || !target.foreground || !target.policy.soundAllowed || ringtone != null)) return
        val sameCallPreferenceChange = target != null && submitted?.nonce == target.nonce
        close()
        if (target == null) return
        if (foreground && policy.soundAllowed) {
            val sound = runCatching { createRingtone() }.getOrNull()
            if (sound != null) {
                val started = runCatching { sound.start() }.getOrDefault(false)
                if (started) ringtone = sound else runCatching { sound.close() }
            }
        }
        // The notification alerts only in the background, and not when only the policy of the same
        // call changed.
        val alert = !foreground && !sameCallPreferenceChange
        // The notification is posted silent while the in-app ringtone is playing.
        val posted = runCatching { post(ringtone != null, alert) }.getOrDefault(false)
        // A failed post rolls back by stopping any ringtone that was started.
        if (posted) submitted = target else close()
    }

    override fun close() {
        stopForegroundSound()
        if (submitted != null) runCatching(clearNotification)
        submitted = null
    }
}
