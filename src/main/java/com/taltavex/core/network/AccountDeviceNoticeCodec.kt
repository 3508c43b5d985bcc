/*
 * Converts an AccountDeviceNoticeRecord to a size-bounded binary form tied to one backend profile
 * binding, and reads it back. encode writes a version int of 1, the scope's endpoint, account and
 * device, the snapshot revision, each device with its status name, then the reviewed ids in
 * ascending order. decode reads the same fields in the same order and rejects any payload written
 * for another scope. Every failure, parse errors included, surfaces as one storage-invalid
 * exception code.
 */
package com.taltavex.core.network

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

internal object AccountDeviceNoticeCodec {
    const val MAX_BYTES = 16 * 1024

    fun encode(record: AccountDeviceNoticeRecord, scope: BackendProfileBinding): ByteArray {
        // A snapshot for a different account or device than the scope cannot be stored.
        if (record.snapshot.accountId != scope.accountId || record.snapshot.currentDeviceId != scope.deviceId) fail()
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use {
            it.writeInt(1)
            it.text(scope.endpointUrl, 2048)
            it.text(scope.accountId, 512)
            it.writeInt(scope.deviceId)
            it.text(record.snapshot.directoryRevision, 19)
            it.writeInt(record.snapshot.devices.size)
            record.snapshot.devices.forEach { d -> it.writeInt(d.deviceId); it.text(d.status.name, 16) }
            it.writeInt(record.reviewedDeviceIds.size)
            // Sorted because a set has no fixed order and decode accepts only an ascending list.
            record.reviewedDeviceIds.sorted().forEach(it::writeInt)
        }
        return out.toByteArray().takeIf { it.size <= MAX_BYTES } ?: fail()
    }

    fun decode(bytes: ByteArray, scope: BackendProfileBinding): AccountDeviceNoticeRecord {
        // Empty or oversized input fails before any parsing.
        if (bytes.size !in 1..MAX_BYTES) fail()
        // Any malformed payload is reported as invalid storage.
        return try {
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                if (input.readInt() != 1 || input.text(2048) != scope.endpointUrl || input.text(512) != scope.accountId ||
                    input.readInt() != scope.deviceId
                ) fail()
                val revision = input.text(19)
                val devices = List(input.count(1, 256)) { AccountDeviceEntry(input.readInt(), DirectoryDeviceStatus.valueOf(input.text(16))) }
                // Device ids must be strictly ascending, so [3,5,9] passes while [5,3] or [3,3]
                // fails.
                if (devices.map(AccountDeviceEntry::deviceId) != devices.map(AccountDeviceEntry::deviceId).distinct().sorted()) fail()
                val reviewed = List(input.count(0, 256)) { input.readInt() }
                // Trailing bytes after the reviewed list also make the payload invalid.
                if (reviewed != reviewed.distinct().sorted() || input.available() != 0) fail()
                AccountDeviceNoticeRecord(AccountDevicesSnapshot(scope.accountId, scope.deviceId, revision, devices), reviewed.toSet())
            }
        } catch (e: AccountDeviceNoticeException) {
            throw e
        } catch (e: Exception) {
            fail()
        }
    }

    private fun DataInputStream.count(min: Int, max: Int): Int {
        val value = readInt()
        // Each counted item takes at least four bytes, so with 40 bytes left any count above 10
        // fails before the list is built.
        if (value !in min..max || value > available() / 4) fail()
        return value
    }

    private fun DataOutputStream.text(value: String, maximum: Int) {
        // Strict UTF-8, and the limit counts bytes, not characters.
        val bytes = value.encodeToByteArray(throwOnInvalidSequence = true)
        if (bytes.size !in 1..maximum) fail(); writeInt(bytes.size); write(bytes)
    }

    private fun DataInputStream.text(maximum: Int): String {
        val size = readInt(); if (size !in 1..maximum || size > available()) fail()
        return ByteArray(size).also { readFully(it) }.decodeToString(throwOnInvalidSequence = true)
    }

    private fun fail(): Nothing = throw AccountDeviceNoticeException("DEVICE_NOTICE_STORAGE_INVALID")
}
