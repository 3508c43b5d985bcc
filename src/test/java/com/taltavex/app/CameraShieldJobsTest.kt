/*
 * Checks that the camera shield covers an opened chat and that the Security Center shows its card,
 * using Robolectric and Compose. chatWithAMessage signs a user up and queues one outgoing text in
 * a direct chat with id chat-shield, then openChat taps that chat on Home. The two chat tests
 * differ only in whether the camera permission is denied before launch.
 */
package com.taltavex.app

import android.Manifest
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The camera shield covers each open chat, and the Security Center shows its card. */
@RunWith(RobolectricTestRunner::class)
class CameraShieldJobsTest {
    /**
     * Order 0 makes RavenHostRule the outer rule, wrapping each Compose session.
     */
    @get:Rule(order = 0)
    val host = RavenHostRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    /** Olena's app with a chat with Bob that holds one message. */
    private fun chatWithAMessage(username: String) {
        val runtime = signedUp(application, username)
        // runBlocking waits for the conversation and the queued text before any activity launches,
        // so Home can list the chat.
        runBlocking {
            val chat = runtime.chatRepository.ensureDirectConversation("chat-shield", "bob_shield", "Bob")
            runtime.chatRepository.enqueueOutgoingText(chat.id, "Secret plans")
        }
    }

    private fun openChat() {
        compose.await(hasTestTag("home-chat-chat-shield"))
        compose.onNodeWithTag("home-chat-chat-shield").performClick()
    }

    @Test
    fun withoutTheCameraAnOpenedChatStaysCoveredAndTheCoverAsksForTheCamera() {
        // The camera permission is denied before sign-up and launch, so the shield finds no camera
        // from the start.
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA)
        chatWithAMessage("olena_nocam")
        ActivityScenario.launch(MainActivity::class.java).use {
            openChat()
            compose.await(hasTestTag("camera-shield-permission"))
            // Both the message text and the composer must be absent, so the cover hides the chat's
            // content and its input alike.
            assertTrue(compose.onAllNodes(hasText("Secret plans")).fetchSemanticsNodes().isEmpty())
            assertTrue(compose.onAllNodes(hasTestTag("chat-composer")).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun withTheCameraAndCleanFramesRevealUncoversTheChat() {
        chatWithAMessage("olena_cam")
        ActivityScenario.launch(MainActivity::class.java).use {
            openChat()
            compose.await(hasTestTag("camera-shield-cover"))
            assertTrue(compose.onAllNodes(hasText("Secret plans")).fetchSemanticsNodes().isEmpty())
            // Here the camera permission is left granted; after revealChat, the hidden message
            // text must appear.
            compose.revealChat()
            compose.await(hasText("Secret plans"))
        }
    }

    @Test
    fun theSecurityCenterShowsTheShieldsCard() {
        signedUp(application, "olena_shieldcard")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSecurityCenter(hasTestTag("camera-shield-settings"))
            compose.await(hasText("CHAT PROTECTED"))
        }
    }
}
