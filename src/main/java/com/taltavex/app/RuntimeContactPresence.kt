/*
 * Publishes this device's online state to a contact audience and, in the foreground, refreshes
 * contacts' presence into the observable peers map. Each sync runs under the mutex, so the
 * last-published cache and the peer map are changed by one call at a time. Contacts come from the
 * repository's conversations, excluding KEY_CHANGED ones, and optional privacy controls can
 * reshape the publication and limit who is queried.
 */
package com.taltavex.app

import android.os.SystemClock
import com.taltavex.core.messaging.ChatVerificationState
import com.taltavex.core.messaging.LocalChatRepository
import com.taltavex.core.messaging.LocalPrivacyControls
import com.taltavex.core.messaging.PeerPresence
import com.taltavex.core.messaging.PrivatePresencePublication
import com.taltavex.core.network.ContactPresenceApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class RuntimeContactPresence(
    private val api: ContactPresenceApi,
    private val repository: LocalChatRepository,
    private val privacy: LocalPrivacyControls? = null,
) {
    private val mutex = Mutex()
    private val mutable = MutableStateFlow<Map<String, PeerPresence>>(emptyMap())
    /**
     * Null means nothing has been published successfully yet, so the first sync always calls
     * publish.
     */
    private var publishedOnline: Boolean? = null
    private var publishedAudience: List<String>? = null
    val peers: StateFlow<Map<String, PeerPresence>> = mutable.asStateFlow()

    suspend fun sync(foreground: Boolean) {
        mutex.withLock {
            // Duplicates are dropped and the list is capped at 500 before sorting, so the audience
            // compares equal across calls whatever the conversation order.
            val contacts = repository.conversations.value
                .filter { it.verificationState != ChatVerificationState.KEY_CHANGED }
                .map { it.peerAccountId }.distinct().take(500).sorted()
            val publication = privacy?.presencePublication(foreground, contacts)
                ?: PrivatePresencePublication(foreground, contacts)
            // An online publication is always re-sent; an offline one only when it changed.
            if (
                publication.online || publication.online != publishedOnline ||
                publication.audience != publishedAudience
            ) {
                // Update the cache only after the network call succeeds.
                if (api.publish(publication.online, publication.audience)) {
                    publishedOnline = publication.online
                    publishedAudience = publication.audience
                }
            }
            // Peer presence is only queried in the foreground.
            if (!foreground) return@withLock
            // Starts from the previous map, so peers in a chunk whose query returns null keep
            // their old entries.
            val result = mutable.value.toMutableMap().also { presence ->
                presence.keys.retainAll(contacts.toSet())
                contacts
                    .filter { privacy == null || privacy.mayCommunicateWith(it) }
                    .also { presence.keys.retainAll(it.toSet()) }
                    .chunked(100).forEach { requested ->
                        api.query(requested)?.let { observed ->
                            val now = SystemClock.elapsedRealtime()
                            // Clears the requested ids first, so a peer missing from the response
                            // is dropped rather than kept stale.
                            requested.forEach(presence::remove)
                            observed.forEach {
                                // Expiry is on the elapsed-realtime clock: with now 1,000 and
                                // onlineForMillis 30,000, onlineUntilElapsedMillis is 31,000.
                                presence[it.accountId] = PeerPresence(
                                    lastSeenEpochMillis = it.lastSeenEpochMillis,
                                    onlineUntilElapsedMillis = now + it.onlineForMillis,
                                )
                            }
                        }
                    }
            }
            mutable.value = result
        }
    }
}
