/*
 * Lists and revokes one account's devices through the authenticated transport, checking every
 * reply strictly against the bound account id and local device id. listDevices returns a snapshot.
 * revokeDevice takes that snapshot, posts its directory revision, and requires a strictly newer
 * revision back. Both pass successful bodies through parse. parse turns any ordinary exception
 * from decoding or from the checks into DEVICE_DIRECTORY_INVALID, and it rethrows cancellation and
 * Errors.
 */
package com.taltavex.core.network

import java.util.concurrent.CancellationException
import org.json.JSONObject

class AuthenticatedAccountDevicesApi(
    private val transport: AuthenticatedBackendTransport,
    private val accountId: String,
    private val localDeviceId: Int,
) : AccountDevicesApi {
    init {
        // Construction throws unless the account id is non-blank and at most 128 chars and the
        // local device id is positive.
        require(accountId.isNotBlank() && accountId.length <= 128 && localDeviceId > 0)
    }

    override suspend fun listDevices(): NetworkResult<AccountDevicesSnapshot> {
        return when (val response = transport.execute(BackendHttpMethod.GET, "/v1/devices")) {
            is NetworkResult.Failure -> response
            is NetworkResult.Success -> parse(response.value) { json ->
                require(json.keys().asSequence().toSet() == setOf(
                    "accountId", "currentDeviceId", "directoryRevision", "devices"
                ))
                // The reply must be for this account and must name this device as the current one,
                // or the parse fails.
                require(json.strictString("accountId") == accountId)
                require(json.strictPositiveInt("currentDeviceId") == localDeviceId)
                val array = json.getJSONArray("devices")
                // An empty device list, or one with more than 256 entries, is rejected.
                require(array.length() in 1..256)
                val entries = buildList {
                    repeat(array.length()) { index ->
                        val item = array.getJSONObject(index)
                        // Each entry must have exactly deviceId and status. An unknown status name
                        // makes valueOf throw, which parse maps to failure.
                        require(item.keys().asSequence().toSet() == setOf("deviceId", "status"))
                        add(
                            AccountDeviceEntry(
                                deviceId = item.strictPositiveInt("deviceId"),
                                status = DirectoryDeviceStatus.valueOf(item.strictString("status")),
                            ),
                        )
                    }
                }
                // Entries are sorted by device id, so the snapshot's order does not depend on the
                // server's order.
                AccountDevicesSnapshot(
                    accountId = accountId,
                    currentDeviceId = localDeviceId,
                    directoryRevision = json.strictString("directoryRevision"),
                    devices = entries.sortedBy { it.deviceId },
                )
            }
        }
    }

    override suspend fun revokeDevice(
        snapshot: AccountDevicesSnapshot,
        deviceId: Int,
    ): NetworkResult<AccountDeviceRevocationReceipt> {
        // The snapshot must come from this same account and local device binding.
        require(snapshot.accountId == accountId && snapshot.currentDeviceId == localDeviceId)
        // The local device cannot revoke itself.
        require(deviceId > 0 && deviceId != localDeviceId)
        // The target must appear exactly once in the snapshot and still be revocable.
        require(snapshot.devices.singleOrNull { it.deviceId == deviceId }?.status in setOf(
            DirectoryDeviceStatus.ACTIVE,
            DirectoryDeviceStatus.HIGH_RISK,
        ))
        val body = JSONObject()
            .put("directoryRevision", snapshot.directoryRevision)
            .toString()
            .encodeToByteArray()
        return when (
            val response = transport.execute(
                BackendHttpMethod.POST,
                "/v1/devices/$deviceId/revoke",
                body,
            )
        ) {
            is NetworkResult.Failure -> response
            is NetworkResult.Success -> parse(response.value) { json ->
                require(json.keys().asSequence().toSet() == setOf(
                    "accountId", "deviceId", "directoryRevision", "status"
                ))
                require(json.strictString("accountId") == accountId)
                require(json.strictPositiveInt("deviceId") == deviceId)
                require(json.strictString("status") == "REVOKED")
                val revision = json.strictString("directoryRevision")
                // The returned revision must be a valid directory revision and numerically greater
                // than the snapshot's. For example, snapshot "41" accepts "42" but rejects "41". A
                // non-numeric snapshot revision makes toLong throw inside parse, which yields a
                // failure.
                require(isAccountDirectoryRevision(revision) &&
                    revision.toLong() > snapshot.directoryRevision.toLong())
                AccountDeviceRevocationReceipt(accountId, deviceId, revision)
            }
        }
    }

    private fun <T> parse(
        response: BackendHttpResponse,
        parser: (JSONObject) -> T,
    ): NetworkResult<T> {
        return runCatching {
            // Only status 200 with a body of 2 to 131,072 bytes is accepted. Other 2xx codes,
            // which the transport reports as Success, still fail here.
            require(response.statusCode == 200 && response.body.size in 2..128 * 1024)
            NetworkResult.Success(parser(JSONObject(StrictAccountDeviceJson.decodeAndValidate(response.body))))
        }.getOrElse {
            // Cancellation and non-Exception throwables escape. Only ordinary exceptions become a
            // failure result.
            if (it is CancellationException || it !is Exception) throw it
            NetworkResult.Failure("DEVICE_DIRECTORY_INVALID")
        }
    }
}
