/*
 * Pairs a numeric id with a kind; data-class equality compares both, which the route's contains
 * check relies on.
 */
package com.taltavex.app

internal data class VideoStartAudioDevice(val id: Int, val kind: VideoStartAudioKind)
