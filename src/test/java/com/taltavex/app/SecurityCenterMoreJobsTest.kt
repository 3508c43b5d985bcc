package com.taltavex.app

import android.app.KeyguardManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltavex.stubs.backend.BackendStandIn
import com.taltavex.stubs.keystore.AndroidKeyStoreStandIn
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** More Security Center jobs, done from MainActivity → Home → Security Center the way a user does them. */
@RunWith(RobolectricTestRunner::class)
class SecurityCenterMoreJobsTest {
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            BackendStandIn.startOnce()
            AndroidKeyStoreStandIn.install()
        }
    }

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    private fun await(matcher: SemanticsMatcher) =
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun openSecurityCenter(scrollTo: SemanticsMatcher) {
        await(hasTestTag("home-security-center"))
        compose.onNodeWithTag("home-security-center").performClick()
        await(hasTestTag("security-center-list"))
        compose.onNodeWithTag("security-center-list").performScrollToNode(scrollTo)
    }

    /** The system prompt the app opened is passed, as the user would pass it. */
    private fun authenticate() {
        compose.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    }

    @Test
    fun appLockLocksTheAppInTheBackgroundAndSystemAuthenticationUnlocksAndTurnsItOff() {
        signedUp(application, "olena_lock")
        shadowOf(application.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val lockSwitch = isToggleable() and hasAnySibling(hasText("App lock"))
        val policy = RavenAppLockPolicyStore(File(application.noBackupFilesDir, "raven-app-lock.policy"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openSecurityCenter(hasText("App lock"))
            await(lockSwitch and isEnabled())
            compose.onNode(lockSwitch).assertIsOff().performClick()
            authenticate()
            await(lockSwitch and isEnabled() and isOn())
            assertTrue(policy.enabled())

            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            await(hasText("App locked"))
            compose.onNodeWithText("Unlock").performClick()
            authenticate()
            // Unlocking returns to the Security Center it left; turning the lock off asks again.
            await(lockSwitch and isEnabled() and isOn())
            compose.onNode(lockSwitch).performClick()
            authenticate()
            await(lockSwitch and isEnabled() and isOff())
        }
        assertFalse(policy.enabled())
    }
}
