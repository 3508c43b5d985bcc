/*
 * Tracks the media demands of up to three owners, each registered as inactive and then switched on
 * or off. A shared mute flag blocks microphone and recording but not playout or secure, and every
 * method synchronizes on the instance.
 */
package com.taltavex.core.calls

internal class ConferenceMediaDemands(
    private val maximum: Int = 3,
) {
    private var muted = false
    private val entries = LinkedHashMap<Any, Boolean>()

    init {
        require(maximum in 1..3)
    }

    @Synchronized
    fun register(owner: Any) {
        // A duplicate owner or a full table throws CONFERENCE_MEDIA_LINK_LIMIT; with the default
        // maximum of 3, a fourth register throws.
        check(!entries.containsKey(owner) && entries.size < maximum) { "CONFERENCE_MEDIA_LINK_LIMIT" }
        entries[owner] = false
    }

    @Synchronized
    fun active(owner: Any, active: Boolean) {
        // Once an owner is removed, it cannot be switched on again.
        check(entries.containsKey(owner)) { "CONFERENCE_MEDIA_LINK_RETIRED" }
        entries[owner] = active
    }

    @Synchronized
    fun remove(owner: Any) {
        entries.remove(owner)
    }

    @Synchronized
    fun mute(value: Boolean) {
        muted = value
    }

    @Synchronized
    fun secure(owner: Any): Boolean = entries[owner] == true

    @Synchronized
    fun microphone(owner: Any): Boolean = entries[owner] == true && !muted

    @Synchronized
    fun recording(): Boolean = !muted && entries.values.any { it }

    @Synchronized
    fun playout(): Boolean = entries.values.any { it }

    @Synchronized
    fun empty(): Boolean = entries.isEmpty()
}
