/*
 * Wraps a shared native media lease and holds a group-owner retain from construction until close.
 * While open, borrow forks the lease; after close, the queries return null or false and borrow
 * throws.
 */
package com.taltavex.core.calls

class ConferenceMediaShare internal constructor(
    private val owner: ConferenceSharedResources<ConferenceNativeMedia>.Lease,
) : AutoCloseable {
    private var closed = false
    private val lock = Any()

    init {
        owner.value().retainGroupOwner()
    }

    internal fun borrow(): ConferenceSharedResources<ConferenceNativeMedia>.Lease =
        synchronized(lock) {
            check(!closed) { "CONFERENCE_MEDIA_RETIRED" }
            owner.fork()
        }

    internal fun current(): Boolean = synchronized(lock) { !closed && owner.current() }

    fun microphoneMuted(): Boolean? = synchronized(lock) {
        if (closed) null else owner.value().microphoneMuted.get()
    }

    fun setMicrophoneMuted(muted: Boolean): Boolean = synchronized(lock) {
        !closed && owner.value().setMicrophoneMuted(muted)
    }

    override fun close() {
        synchronized(lock) {
            // Repeated close calls return here, so the group owner is released only once.
            if (closed) return
            closed = true
            try {
                // The finally still closes the lease if releasing the group owner throws.
                owner.value().releaseGroupOwner()
            } finally {
                owner.close()
            }
        }
    }
}
