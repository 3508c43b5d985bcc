/*
 * Suspending load of a peer account's recipient device bundle lookup result.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceBundleLookupResult

interface CallDirectoryLookup {
    suspend fun load(peerAccountId: String): RecipientDeviceBundleLookupResult
}
