package com.taltavex.core.network

/**
 * Persists notice records for one bound scope; load returns null when nothing is stored.
 */
interface AccountDeviceNoticeStore {
    val scope: BackendProfileBinding
    suspend fun load(): AccountDeviceNoticeRecord?
    suspend fun observe(snapshot: AccountDevicesSnapshot): AccountDeviceNoticeRecord
    suspend fun acknowledge(snapshot: AccountDevicesSnapshot): AccountDeviceNoticeRecord
}
