/*
 * Renders PeerVerificationScreen for one unverified peer whose challenge holds one device, and
 * checks what the screen shows and what it allows. It checks that the device number, the safety
 * number in groups of five, the scan status and a scan counter appear. It also checks that the
 * confirm button is disabled while nothing is scanned, and that the refresh icon reaches the host
 * through onRefresh.
 */
package com.taltavex.feature.securitycenter

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.taltavex.core.messaging.ChatVerificationState
import com.taltavex.core.messaging.PeerDeviceVerificationChallenge
import com.taltavex.core.messaging.PeerVerificationChallenge
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PeerVerificationScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun unscannedDeviceCannotBeConfirmedAndRefreshReachesTheHost() {
        var refreshed = 0
        val challenge = PeerVerificationChallenge(
            "mila", "7", listOf(PeerDeviceVerificationChallenge(3, "1234567890", "ravenverify:v1:mila-3")),
        )
        compose.setContent {
            PeerVerificationScreen(
                peerDisplayName = "Mila", verificationState = ChatVerificationState.UNVERIFIED,
                challenge = challenge, loading = false, busy = false, errorCode = null,
                onRefresh = { refreshed++ }, onConfirm = {}, onBack = {},
            )
        }
        compose.onNodeWithText("DEVICE 3").assertExists()
        // The challenge's ten digits "1234567890" must appear as two groups of five separated by
        // one space.
        compose.onNodeWithText("12345 67890").assertExists()
        compose.onNodeWithText("NOT SCANNED").assertExists()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("CONFIRM EXACT DEVICE SET"))
        // The counter is scanned devices over devices in the challenge: none of the single device
        // has been scanned here, hence 0/1.
        compose.onNodeWithText("SCAN CONTACT QR (0/1)").assertExists()
        compose.onNodeWithText("CONFIRM EXACT DEVICE SET").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Refresh").performClick()
        // The refresh control is found by its content description rather than by text, and the
        // counter proves that one click gives exactly one onRefresh call.
        assertEquals(1, refreshed)
    }
}
