/*
 * Declares suspending device link calls that return a NetworkResult: create yields a
 * DeviceLinkScope, while status, abort and approve take a linkId and yield a DeviceLinkStatus.
 */
package com.taltavex.core.network

interface DeviceLinkSourceApi {
    fun isBoundTo(session: BackendSessionConfiguration): Boolean

    suspend fun create(
        requestId: String,
        directoryRevision: String,
        grantSecret: DeviceLinkSecret,
    ): NetworkResult<DeviceLinkScope>

    suspend fun status(linkId: String): NetworkResult<DeviceLinkStatus>

    suspend fun abort(linkId: String): NetworkResult<DeviceLinkStatus>

    suspend fun approve(
        linkId: String,
        requestId: String,
        directoryRevision: String,
        targetPublicKeySha256: String,
    ): NetworkResult<DeviceLinkStatus>
}
