/*
 * Adapts the device directory repository to the call directory lookup interface.
 */
package com.taltavex.app

import com.taltavex.core.calls.CallDirectoryLookup
import com.taltavex.core.network.DefaultE2eeDeviceDirectoryRepository
import com.taltavex.core.network.RecipientDeviceBundleLookupResult

internal class AssemblyDirectoryLookup(
    private val directoryRepository: DefaultE2eeDeviceDirectoryRepository,
) : CallDirectoryLookup {
    /**
     * Passes the peer account ID straight through and returns the repository's active device
     * bundle result unchanged.
     */
    override suspend fun load(peerAccountId: String): RecipientDeviceBundleLookupResult =
        directoryRepository.loadActiveDeviceBundles(peerAccountId)
}
