/*
 * One page of incoming opaque call signals; a null nextCursor means no further page.
 */
package com.taltavex.core.network

class OpaqueCallSignalPage(
    val signals: List<IncomingOpaqueCallSignal>,
    val nextCursor: String?,
    val pagingSupported: Boolean,
) {
    /**
     * Shows only counts and flags, not signal contents or the cursor.
     */
    override fun toString(): String =
        "OpaqueCallSignalPage(signals=${signals.size}, hasNext=${nextCursor != null}, pagingSupported=$pagingSupported)"
}
