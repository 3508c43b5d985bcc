/*
 * Renders the account devices card over a fake API with this phone as device 1 and one other
 * active device as device 2. The test checks that revoking needs a confirmation: Cancel sends
 * nothing, while Revoke calls revokeDevice and shows the success message. The fake's listDevices
 * reports device 2 as revoked once it has been revoked.
 */
package com.taltavex.feature.securitycenter

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.taltavex.core.network.AccountDeviceEntry
import com.taltavex.core.network.AccountDeviceRevocationReceipt
import com.taltavex.core.network.AccountDevicesApi
import com.taltavex.core.network.AccountDevicesSnapshot
import com.taltavex.core.network.DirectoryDeviceStatus
import com.taltavex.core.network.NetworkResult
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountDevicesCardTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun otherDeviceIsRevokedOnlyAfterConfirmation() {
        val revoked = mutableListOf<Int>()
        // The fake keeps the revoked ids and a directory revision that each revocation raises by
        // one.
        val api = object : AccountDevicesApi {
            var revision = 5L
            // The snapshot is rebuilt on every call, so a later listing reflects earlier
            // revocations.
            override suspend fun listDevices() = NetworkResult.Success(
                AccountDevicesSnapshot(
                    accountId = "olena",
                    currentDeviceId = 1,
                    directoryRevision = revision.toString(),
                    devices = listOf(
                        AccountDeviceEntry(1, DirectoryDeviceStatus.ACTIVE),
                        AccountDeviceEntry(2, if (2 in revoked) DirectoryDeviceStatus.REVOKED else DirectoryDeviceStatus.ACTIVE),
                    ),
                ),
            )

            override suspend fun revokeDevice(snapshot: AccountDevicesSnapshot, deviceId: Int): NetworkResult<AccountDeviceRevocationReceipt> {
                revoked += deviceId
                // The receipt carries the raised revision, 6 after the first revocation.
                revision++
                return NetworkResult.Success(AccountDeviceRevocationReceipt("olena", deviceId, revision.toString()))
            }
        }
        compose.setContent { AccountDevicesCard(api) }

        // Device 1 is the current device and is labelled as this phone.
        compose.onNodeWithText("This phone").assertExists()
        // onNodeWithText needs exactly one match, so only one device, the other one, offers
        // revocation.
        compose.onNodeWithText("Revoke access").performClick()
        compose.onNodeWithText("Revoke this device's access?").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        // Cancelling the dialog leaves the API untouched.
        assertEquals(emptyList<Int>(), revoked)

        compose.onNodeWithText("Revoke access").performClick()
        // Confirming sends the revocation.
        compose.onNodeWithText("Revoke").performClick()
        compose.onNodeWithText("The selected device's access has been revoked.").assertExists()
        // Only device 2 is revoked.
        assertEquals(listOf(2), revoked)
    }
}
