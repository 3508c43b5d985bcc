/*
 * Drives three Security Center settings through the UI of a signed-up app and checks each one's
 * effect away from the screen. Black mode changes the content of message notifications, the
 * language choice lands in stored preferences, and the privacy switches show up in the policy a
 * freshly built runtime reads. Each test launches MainActivity, lets openSecurityCenter scroll to
 * the control, and waits after each click for the control to be enabled again before asserting.
 * postedMessages reads NotificationManager's active notifications, so it sees what is currently
 * shown, not what was posted earlier.
 */
package com.taltavex.app

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltavex.core.designsystem.RavenLanguage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Security Center jobs, done from MainActivity → Home → Security Center the way a user does them. */
@RunWith(RobolectricTestRunner::class)
class SecurityCenterJobsTest {
    @get:Rule(order = 0)
    val host = RavenHostRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    /**
     * Only tagged notifications on channel raven-secure-messages count; untagged posts on it and
     * posts on other channels are left out.
     */
    private fun postedMessages() =
        application.getSystemService(NotificationManager::class.java).activeNotifications
            .filter { it.tag != null && it.notification.channelId == "raven-secure-messages" }

    @Test
    fun blackModeSwitchHidesAndRestoresMessageNotificationDetails() {
        signedUp(application, "olena_black")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSecurityCenter(hasTestTag("black-mode-switch"))
            // settled is combined with isOn or isOff below, so each wait also needs the switch
            // enabled again.
            val settled = hasTestTag("black-mode-switch") and isEnabled()
            compose.await(settled)
            compose.onNodeWithTag("black-mode-switch").assertIsOff()
            // Posts for chat-bob from Bob straight through RavenNotifications, with no message
            // behind it.
            RavenNotifications.showIncomingMessage(application, "chat-bob", "Bob", 1)
            // With black mode off, the title names the sender.
            assertEquals("Bob", postedMessages().single().notification.extras.getString("android.title"))

            compose.onNodeWithTag("black-mode-switch").performClick()
            compose.await(settled and isOn())
            // The card's status text follows the switch.
            compose.onNodeWithText("Currently enabled").assertExists()
            // Turning it on clears the notification that named the sender; new ones name no one.
            assertTrue(postedMessages().isEmpty())
            RavenNotifications.showIncomingMessage(application, "chat-bob", "Bob", 1)
            val hidden = postedMessages().single().notification
            // While hidden, the title is RAVEN instead of the sender, and VISIBILITY_SECRET keeps
            // the notification off a secure lock screen.
            assertEquals("RAVEN", hidden.extras.getString("android.title"))
            assertEquals(android.app.Notification.VISIBILITY_SECRET, hidden.visibility)

            compose.onNodeWithTag("black-mode-switch").performClick()
            compose.await(settled and isOff())
            compose.onNodeWithText("Currently disabled").assertExists()
            // Off again, a new post names Bob once more.
            RavenNotifications.showIncomingMessage(application, "chat-bob", "Bob", 1)
            assertEquals("Bob", postedMessages().single().notification.extras.getString("android.title"))
        }
    }

    @Test
    fun languageCardSwitchesTheScreenToUkrainianAndRussianAndKeepsTheChoice() {
        signedUp(application, "olena_language")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSecurityCenter(hasText("Interface language"))
            // Clicking the Ukrainian label relabels the card's own heading; the await uses that
            // heading as proof the screen recomposed in the new language.
            compose.onNodeWithText("Українська").performClick()
            compose.await(hasText("Мова інтерфейсу"))
            // RavenUiLanguage.read returns the stored choice, not what the screen shows.
            assertEquals(RavenLanguage.UKRAINIAN, RavenUiLanguage.read(application))

            compose.onNodeWithText("Русский").performClick()
            compose.await(hasText("Язык интерфейса"))
            assertEquals(RavenLanguage.RUSSIAN, RavenUiLanguage.read(application))
            // The Russian choice is stored as ru under key language in the raven-ui preferences.
            assertEquals(
                "ru",
                application.getSharedPreferences("raven-ui", Context.MODE_PRIVATE).getString("language", null),
            )

            // Back in English, the heading returns to its English text.
            compose.onNodeWithText("English").performClick()
            compose.await(hasText("Interface language"))
            assertEquals(RavenLanguage.ENGLISH, RavenUiLanguage.read(application))
        }
    }

    @Test
    fun privacySwitchesTurnOffReadReceiptsAndPresenceAndKeepThemAcrossARestart() {
        signedUp(application, "olena_private")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSecurityCenter(hasTestTag("security-privacy"))
            compose.onNodeWithTag("security-privacy").performClick()
            compose.await(hasTestTag("privacy-read-receipts"))
            val settings = compose.onNodeWithTag("privacy-settings")
            // Each switch is scrolled into view first; both start on, and each is waited on until
            // it is enabled and off.
            settings.performScrollToNode(hasTestTag("privacy-read-receipts"))
            compose.onNodeWithTag("privacy-read-receipts").assertIsOn().performClick()
            compose.await(hasTestTag("privacy-read-receipts") and isEnabled() and isOff())
            settings.performScrollToNode(hasTestTag("privacy-presence"))
            compose.onNodeWithTag("privacy-presence").assertIsOn().performClick()
            compose.await(hasTestTag("privacy-presence") and isEnabled() and isOff())
        }
        // The runtime the app builds next (as after a restart) reads the choices back from storage.
        val current = (application.runtimeStates.value as RavenRuntimeState.Ready).runtime
        // Builds a new runtime from storage and swaps it in only if current is still installed;
        // restarted is the new runtime either way.
        val restarted = runBlocking {
            checkNotNull(application.createReplacementRuntime()).also { application.replaceRuntimeIfCurrent(current, it) }
        }
        // checkNotNull fails if the new runtime has no privacyControls; both shares reading false
        // shows the switches' choices were stored.
        val policy = checkNotNull(restarted.privacyControls).state.value.policy
        assertFalse(policy.shareReadReceipts)
        assertFalse(policy.sharePresence)
    }
}
