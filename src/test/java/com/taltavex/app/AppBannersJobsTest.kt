package com.taltavex.app

import android.Manifest
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltavex.core.network.BackendAuthorizationState
import com.taltavex.stubs.backend.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app shows its authorization banner and its lock-screen call notice above its routes. */
@RunWith(RobolectricTestRunner::class)
class AppBannersJobsTest {
    @get:Rule(order = 0)
    val host = RavenHostRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    @Test
    fun aRevokedDeviceReachesAuthRequiredShowsTheBannerAndItsRetryReportsTheOutcome() {
        val runtime = signedUp(application, "olena_revoked")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.await(hasTestTag("home-security-center"))
            // Full-screen calls are allowed here, so the lock-screen notice stays away.
            compose.onNodeWithText("Calls on the lock screen").assertDoesNotExist()
            // Another device of the account revokes this one: the backend drops its token.
            val state = checkNotNull(BackendStandIn.startOnce()).state
            state.revoke(checkNotNull(state.account("olena_revoked").devices[1]))
            // The authorization lane's next request is refused, and the runtime needs authorization again.
            compose.waitUntil(30_000) { pace(); runtime.authorizationState.value == BackendAuthorizationState.AUTH_REQUIRED }
            compose.await(hasTestTag("authorization-required"))
            compose.onNodeWithTag("authorization-retry").performClick()
            // The server still refuses the device: the retry ends as STILL_REQUIRED, which adds no line, and the
            // banner stays with its button ready again.
            compose.waitUntil(30_000) { pace(); compose.onAllNodes(hasTestTag("authorization-retry") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("authorization-required").assertExists()
            compose.onNodeWithText("Check access").assertExists()
            compose.onNodeWithText("Access could not be checked", substring = true).assertDoesNotExist()
            assertEquals(BackendAuthorizationState.AUTH_REQUIRED, runtime.authorizationState.value)
        }
    }

    @Test
    fun withFullScreenCallsDeniedTheNoticeOpensTheirSetting() {
        shadowOf(application).denyPermissions(Manifest.permission.USE_FULL_SCREEN_INTENT)
        signedUp(application, "olena_fullscreen")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.await(hasText("Calls on the lock screen"))
            compose.onNodeWithText("Open settings").performClick()
            val started = generateSequence { shadowOf(application).nextStartedActivity }.map(Intent::getAction).toList()
            assertTrue(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT in started)
        }
    }
}
