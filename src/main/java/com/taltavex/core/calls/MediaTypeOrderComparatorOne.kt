/*
 * Orders values by their MediaStreamTrack.MediaType ordinal. Every value passed in must be a
 * MediaType, or the cast throws ClassCastException.
 */
package com.taltavex.core.calls

import java.util.Comparator

import kotlin.comparisons.compareValues

import org.webrtc.MediaStreamTrack

internal class MediaTypeOrderComparatorOne<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as MediaStreamTrack.MediaType).ordinal,
        (b as MediaStreamTrack.MediaType).ordinal
    )
}
