/*
 * Remembers private notification identities and cancels them in bulk. postPrivate records an
 * identity before posting. clearUnsafe adds the caller's active unsafe identities, keeps any whose
 * cancel threw for a later retry, and rethrows the first failure.
 */
package com.taltavex.core.security

class BlackModePrivateNotificationTracker<K> {
    private val privateIdentities = linkedSetOf<K>()

    fun <T> postPrivate(identity: K, post: () -> T): T {
        privateIdentities += identity
        return post()
    }

    fun clearUnsafe(unsafeActive: Iterable<K>, cancel: (K) -> Unit) {
        privateIdentities += unsafeActive
        var firstFailure: Exception? = null
        // Iterates over a copy, so removing cancelled identities does not disturb the loop.
        privateIdentities.toList().forEach { identity ->
            try {
                cancel(identity)
                privateIdentities.remove(identity)
            } catch (failure: Exception) {
                if (firstFailure == null) firstFailure = failure
            }
        }
        firstFailure?.let { throw it }
    }
}
