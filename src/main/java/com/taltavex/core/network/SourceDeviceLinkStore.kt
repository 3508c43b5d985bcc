/*
 * Finds the current or a given link attempt, and saves a new one given the expected prior value.
 */
package com.taltavex.core.network

internal interface SourceDeviceLinkStore {
    fun current(): SourceDeviceLinkAttempt?
    fun find(linkId: String): SourceDeviceLinkAttempt?
    fun save(expected: SourceDeviceLinkAttempt?, value: SourceDeviceLinkAttempt)
}
