/*
 * Launches MainActivity on RavenHostRule's set-up and walks each route of RavenApp, waiting with
 * await for a tag or text that proves each screen opened. Tests that need a session call signedUp
 * first, so the app opens on Home; the rest start signed out on Welcome. openSecurityCenterItem
 * holds the shared Home → Security Center → list item path for three routes. The chat test seeds a
 * direct conversation through the current runtime's repository before launch, so Home lists it.
 */
package com.taltavex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltavex.stubs.backend.Account
import com.taltavex.stubs.backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each route of RavenApp, opened from MainActivity the way a user reaches it. */
@RunWith(RobolectricTestRunner::class)
class RavenRoutesTest {
    @get:Rule(order = 0)
    val host = RavenHostRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /**
     * The item is scrolled into view by tag before the click, since the list may place it off
     * screen; title is any text that proves the destination opened.
     */
    private fun openSecurityCenterItem(tag: String, title: String) {
        compose.await(hasTestTag("home-security-center"))
        compose.onNodeWithTag("home-security-center").performClick()
        compose.await(hasText("Security Center"))
        compose.onNodeWithTag("security-center-list").performScrollToNode(hasTestTag(tag))
        compose.onNodeWithTag(tag).performClick()
        compose.await(hasText(title))
    }

    /**
     * The ?. chain skips seeding the taken name if startOnce() returns null.
     */
    @Test
    fun welcomeLeadsToCreateIdentityAndActivation() {
        // Taken on the server, so activation stops on its refusal instead of going on to Home.
        BackendStandIn.startOnce()?.state?.accounts?.put("olena_taken", Account("olena_taken", "Someone", null, 0L))
        launch().use {
            compose.onNodeWithText("RAVEN").assertExists()
            compose.await(hasText("Private by design."))
            // performScrollTo comes first, because the button may sit below the visible part of
            // the welcome screen.
            compose.onNodeWithText("CREATE SECURE ID").performScrollTo().performClick()
            // Fields are matched by label text together with a set-text action, so the matcher
            // hits the editable field and not a bare label.
            compose.onNode(hasSetTextAction() and hasText("Display name")).performTextInput("Olena")
            compose.onNode(hasSetTextAction() and hasText("Username")).performTextInput("olena_taken")
            compose.onNodeWithText("CONTINUE").performScrollTo().performClick()
            // TRY AGAIN shows the refusal; the test ends there without reaching Home.
            compose.await(hasText("TRY AGAIN"))
        }
    }

    @Test
    fun existingAccountOpensTheDeviceLinkTarget() {
        // No signedUp call here, so the app starts signed out and offers the existing-account
        // entry.
        launch().use {
            compose.await(hasText("I have a Raven ID"))
            compose.onNodeWithText("I have a Raven ID").performScrollTo().performClick()
            compose.await(hasText("NEW PHONE"))
        }
    }

    @Test
    fun signedInAppOpensHomeAndSecurityCenter() {
        // signedUp registers and installs a session runtime before launch, so MainActivity opens
        // straight on Home.
        signedUp(application, "olena_home")
        launch().use {
            compose.await(hasTestTag("home-section-chats"))
            compose.onNodeWithTag("home-security-center").performClick()
            compose.await(hasText("Security Center"))
        }
    }

    @Test
    fun securityCenterOpensPrivacy() {
        signedUp(application, "olena_privacy")
        launch().use { openSecurityCenterItem("security-privacy", "Privacy") }
    }

    @Test
    fun securityCenterOpensDeviceLink() {
        signedUp(application, "olena_link")
        launch().use { openSecurityCenterItem("security-device-link", "NEW PHONE") }
    }

    @Test
    fun securityCenterOpensHistoryTransfer() {
        signedUp(application, "olena_history")
        launch().use { openSecurityCenterItem("security-history-transfer", "TRANSFER HISTORY") }
    }

    @Test
    fun chatOpensFromHomeAndLeadsToPeerSecurity() {
        signedUp(application, "olena_chat")
        // The cast fails if signedUp left the application in any state but Ready.
        val runtime = (application.runtimeStates.value as RavenRuntimeState.Ready).runtime
        // Seeds conversation chat-bob with peer bob_routes; Home tags its row home-chat-chat-bob.
        runBlocking { runtime.chatRepository.ensureDirectConversation("chat-bob", "bob_routes", "Bob") }
        launch().use {
            compose.await(hasTestTag("home-chat-chat-bob"))
            compose.onNodeWithTag("home-chat-chat-bob").performClick()
            // revealChat clicks the camera shield's Reveal once it is enabled; the peer security
            // button is only looked for after that.
            compose.revealChat()
            compose.await(hasTestTag("chat-peer-security"))
            // The peer's username shows with an @ prefix.
            compose.onNodeWithText("@bob_routes").assertExists()
            compose.onNodeWithTag("chat-peer-security").performClick()
            compose.await(hasText("VERIFY IDENTITY"))
        }
    }
}
