/*
 * Stores one pending device link; writes pass the value expected to be current.
 */
package com.taltavex.core.network

interface PendingDeviceLinkStore {
    fun load(): PendingDeviceLink?
    fun save(expected: PendingDeviceLink?, value: PendingDeviceLink)
    fun install(expected: PendingDeviceLink, completion: DeviceLinkCompletion)
}
