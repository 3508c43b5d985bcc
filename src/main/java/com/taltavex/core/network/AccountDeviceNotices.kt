/*
 * Tracks which of an account's other active devices the user has reviewed. Snapshots are
 * normalized first, next-record carries over reviewed ids that are still active, and acknowledge
 * marks every active device as reviewed, but only for the exact snapshot already recorded.
 */
package com.taltavex.core.network

import java.util.Collections

fun freezeAccountDeviceNoticeSnapshot(snapshot: AccountDevicesSnapshot): AccountDevicesSnapshot {
    // Sorting by deviceId makes snapshot equality ignore the server's ordering of the same
    // devices.
    val devices = snapshot.devices.map { it.copy() }
        .sortedBy { it.deviceId }
        .let { Collections.unmodifiableList(it) }
    return snapshot.copy(devices = devices)
}

fun nextAccountDeviceNoticeRecord(
    previous: AccountDeviceNoticeRecord?,
    snapshot: AccountDevicesSnapshot
): AccountDeviceNoticeRecord {
    val frozen = freezeAccountDeviceNoticeSnapshot(snapshot)
    if (previous != null) {
        if (previous.snapshot.accountId != frozen.accountId ||
            previous.snapshot.currentDeviceId != frozen.currentDeviceId
        ) throw AccountDeviceNoticeException("DEVICE_NOTICE_PROFILE_MISMATCH")
        val revision = frozen.directoryRevision.toLong()
        val previousRevision = previous.snapshot.directoryRevision.toLong()
        // An older revision is stale, and an equal revision must have identical content. For
        // example, revision 5 with a changed device list is rejected.
        if (revision < previousRevision || (revision == previousRevision && frozen != previous.snapshot)) {
            throw AccountDeviceNoticeException("DEVICE_NOTICE_SNAPSHOT_STALE")
        }
    }
    val active = frozen.devices
        .filter { it.status == DirectoryDeviceStatus.ACTIVE && it.deviceId != frozen.currentDeviceId }
        .map { it.deviceId }
        .toSet()
    // Ids of revoked or vanished devices are dropped, so a device that reappears needs review
    // again.
    val reviewed = previous?.reviewedDeviceIds.orEmpty().intersect(active)
    return AccountDeviceNoticeRecord(frozen, reviewed)
}

fun acknowledgeAccountDeviceNoticeRecord(
    previous: AccountDeviceNoticeRecord?,
    snapshot: AccountDevicesSnapshot
): AccountDeviceNoticeRecord {
    val frozen = freezeAccountDeviceNoticeSnapshot(snapshot)
    // Acknowledgement fails if anything changed since the record was made.
    if (previous == null || previous.snapshot != frozen) {
        throw AccountDeviceNoticeException("DEVICE_NOTICE_REVIEW_CHANGED")
    }
    val active = frozen.devices
        .filter { it.status == DirectoryDeviceStatus.ACTIVE && it.deviceId != frozen.currentDeviceId }
        .map { it.deviceId }
        .toSet()
    return AccountDeviceNoticeRecord(frozen, active)
}
