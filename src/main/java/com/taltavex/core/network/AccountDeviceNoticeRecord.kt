/*
 * Holds a frozen device snapshot with the ids already reviewed, and derives which devices still
 * need review. Construction requires at most 256 reviewed ids, each an active device other than
 * the current one.
 */
package com.taltavex.core.network

import java.util.Collections

class AccountDeviceNoticeRecord(snapshot: AccountDevicesSnapshot, reviewedDeviceIds: Set<Int>) {
    val snapshot = freezeAccountDeviceNoticeSnapshot(snapshot)
    val reviewedDeviceIds: Set<Int> = Collections.unmodifiableSet(reviewedDeviceIds.toSet())
    /**
     * Keeps snapshot order; with current device 1, active devices 1, 2 and 3 and reviewed {2}, the
     * result is [3].
     */
    val unreviewedDeviceIds: List<Int> = Collections.unmodifiableList(
        this.snapshot.devices
            .filter {
                it.deviceId != this.snapshot.currentDeviceId &&
                    it.status == DirectoryDeviceStatus.ACTIVE &&
                    it.deviceId !in reviewedDeviceIds
            }
            .map(AccountDeviceEntry::deviceId),
    )

    init {
        require(
            this.reviewedDeviceIds.size <= 256 &&
                this.reviewedDeviceIds.all { id ->
                    id != this.snapshot.currentDeviceId &&
                        this.snapshot.devices.any { it.deviceId == id && it.status == DirectoryDeviceStatus.ACTIVE }
                },
        ) {
            "DEVICE_NOTICE_STATE_INVALID"
        }
    }

    /**
     * Hides device data from logs.
     */
    override fun toString(): String = "AccountDeviceNoticeRecord([REDACTED])"
}
