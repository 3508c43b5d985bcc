/*
 * Renders the device enrollment card over fake actions whose snapshot the test can change. A
 * refused enrollment shows the server's reason and leaves the status unreadable; after that, the
 * start button only reads the status again. enrollCalls checks that enroll ran exactly once.
 */
package com.taltavex.feature.securitycenter

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.taltavex.core.network.DeviceEnrollmentActions
import com.taltavex.core.network.DeviceEnrollmentClientResult
import com.taltavex.core.network.DeviceEnrollmentResetResult
import com.taltavex.core.network.DeviceEnrollmentSnapshot
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeviceEnrollmentCardTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun refusedEnrollmentShowsTheServerReasonAndOnlyAnUnreadableStatusIsRefreshed() {
        var enrollCalls = 0
        // Read by the fake's snapshot(); the test reassigns it to change what the card sees next.
        var snapshot: DeviceEnrollmentSnapshot = DeviceEnrollmentSnapshot.NotEnrolled
        val actions = object : DeviceEnrollmentActions {
            override suspend fun snapshot() = snapshot
            override suspend fun enroll(): DeviceEnrollmentClientResult {
                // Counts every enroll call.
                enrollCalls++
                snapshot = DeviceEnrollmentSnapshot.Unavailable("BACKEND_UNAVAILABLE")
                // The server refuses, and the status becomes unreadable at the same moment.
                return DeviceEnrollmentClientResult.Failure("FORBIDDEN")
            }
            override suspend fun resetExpiredPending() = DeviceEnrollmentResetResult.NothingToReset
        }
        compose.setContent { DeviceEnrollmentCard(actions) }

        // NotEnrolled is shown as Not yet verified.
        compose.onNodeWithTag("device-enrollment-status").assertTextEquals("Not yet verified")
        compose.onNodeWithTag("device-enrollment-start").performClick()
        // The FORBIDDEN code is shown as this sentence.
        compose.onNodeWithTag("device-enrollment-error")
            .assertTextEquals("The server did not confirm this device's account access.")
        // After enrolling, the card reads the snapshot again and finds it unavailable.
        compose.onNodeWithTag("device-enrollment-status").assertTextEquals("Verification status unavailable")

        // With the status unreadable the button only reads it again; nothing is enrolled.
        snapshot = DeviceEnrollmentSnapshot.NotEnrolled
        // This click re-reads the status instead of calling enroll.
        compose.onNodeWithTag("device-enrollment-start").performClick()
        compose.onNodeWithTag("device-enrollment-status").assertTextEquals("Not yet verified")
        // enroll still ran only for the first click.
        assertEquals(1, enrollCalls)
    }
}
