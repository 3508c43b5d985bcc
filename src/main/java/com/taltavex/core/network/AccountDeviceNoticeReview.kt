/*
 * Exposes a snapshot's revision and active device ids, while the owner and snapshot stay internal,
 * so only this module can create or read reviews.
 */
package com.taltavex.core.network

import java.util.Collections

class AccountDeviceNoticeReview internal constructor(
    internal val owner: Any,
    internal val snapshot: AccountDevicesSnapshot,
) {
    val directoryRevision: String
        get() = snapshot.directoryRevision
    val activeDeviceIds: List<Int> = Collections.unmodifiableList(
        snapshot.devices
            .filter { it.status == DirectoryDeviceStatus.ACTIVE }
            .map(AccountDeviceEntry::deviceId),
    )
    override fun toString(): String = "AccountDeviceNoticeReview([REDACTED])"
}
