/*
 * Holds the account's device list as a StateFlow and lets callers reload it or revoke one device.
 * Both operations run under one mutex, so they never interleave; each publishes a busy state, then
 * replaces the whole state with a listing from the API or an error code. Revoke runs only when the
 * caller's snapshot is still the one shown, and it checks the server's receipt and the reloaded
 * list before setting accessRevoked.
 */
package com.taltavex.feature.securitycenter

import com.taltavex.core.network.AccountDevicesApi
import com.taltavex.core.network.AccountDevicesSnapshot
import com.taltavex.core.network.DirectoryDeviceStatus
import com.taltavex.core.network.NetworkResult

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountDevicesController(private val api: AccountDevicesApi) {
  private val mutex = Mutex()
  private val mutable = MutableStateFlow(AccountDevicesUiState())
  val state: StateFlow<AccountDevicesUiState> = mutable.asStateFlow()

  /**
   * Each refresh produces a new snapshot instance, so a revoke confirmed against the older one is
   * ignored afterwards.
   */
  suspend fun refresh() = mutex.withLock {
    mutable.value = AccountDevicesUiState(busy = true)
    // Cancellation is caught first so it resets the state and rethrows instead of being reported
    // as NETWORK_IO.
    try { mutable.value = fetch() } catch (x: CancellationException) { mutable.value = AccountDevicesUiState(); throw x } catch (_: Exception) { mutable.value = AccountDevicesUiState(error = "NETWORK_IO") }
  }

  suspend fun revoke(confirmedSnapshot: AccountDevicesSnapshot, deviceId: Int): Unit = mutex.withLock {
    // Only act on the exact snapshot instance that is currently shown.
    val loaded = mutable.value.snapshot
    if (loaded !== confirmedSnapshot || deviceId == confirmedSnapshot.currentDeviceId) return
    // singleOrNull gives null when the id is missing or appears twice, and a null status fails the
    // next check.
    val deviceStatus = confirmedSnapshot.devices.singleOrNull { it.deviceId == deviceId }?.status
    if (deviceStatus !in setOf(DirectoryDeviceStatus.ACTIVE, DirectoryDeviceStatus.HIGH_RISK)) return
    mutable.value = AccountDevicesUiState(busy = true)
    var mutated = false
    try {
      when (val revoked = api.revokeDevice(confirmedSnapshot, deviceId)) {
        is NetworkResult.Failure -> mutable.value = AccountDevicesUiState(error = revoked.code)
        is NetworkResult.Success -> {
          val receipt = revoked.value
          // A failed check here is reported as NETWORK_IO, since mutated is still false; with
          // snapshot revision 7 the receipt needs at least 8.
          check(receipt.accountId == confirmedSnapshot.accountId && receipt.deviceId == deviceId && receipt.directoryRevision.toLong() > confirmedSnapshot.directoryRevision.toLong())
          // From here the server has changed, so later failures report DEVICE_DIRECTORY_INVALID
          // and keep accessRevoked true.
          mutated = true
          val refreshed = fetch()
          // A receipt at revision 8 accepts a reloaded revision of 8 or 9; a failed listing has no
          // snapshot, so the check is skipped and its error is shown.
          refreshed.snapshot?.also { snapshot -> check(snapshot.accountId == confirmedSnapshot.accountId && snapshot.currentDeviceId == confirmedSnapshot.currentDeviceId && snapshot.directoryRevision.toLong() >= receipt.directoryRevision.toLong() && snapshot.devices.singleOrNull { it.deviceId == deviceId }?.status == DirectoryDeviceStatus.REVOKED) }
          mutable.value = refreshed.copy(accessRevoked = true)
        }
      }
    } catch (x: CancellationException) { mutable.value = AccountDevicesUiState(accessRevoked = mutated); throw x } catch (_: Exception) { mutable.value = AccountDevicesUiState(error = if (mutated) "DEVICE_DIRECTORY_INVALID" else "NETWORK_IO", accessRevoked = mutated) }
  }

  /**
   * Never sets busy, which ends the busy state set by the caller.
   */
  private suspend fun fetch() = when (val result = api.listDevices()) { is NetworkResult.Failure -> AccountDevicesUiState(error = result.code); is NetworkResult.Success -> AccountDevicesUiState(snapshot = result.value) }
}
