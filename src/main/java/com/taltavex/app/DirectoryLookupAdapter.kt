package com.taltavex.app

import com.taltavex.core.calls.CallDirectoryLookup
import com.taltavex.core.network.DefaultE2eeDeviceDirectoryRepository
import com.taltavex.core.network.RecipientDeviceBundleLookupResult

/**
 * Delegates each peer lookup to the repository, requesting only that account's active device
 * bundles.
 */
private class DirectoryLookupAdapter(
    private val directoryRepository: DefaultE2eeDeviceDirectoryRepository,
) : CallDirectoryLookup {
    override suspend fun load(peerAccountId: String): RecipientDeviceBundleLookupResult =
        directoryRepository.loadActiveDeviceBundles(peerAccountId)
}
