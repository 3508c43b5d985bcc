package com.taltavex.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltavex.core.messaging.ChatVerificationState
import com.taltavex.core.messaging.PeerVerificationConfirmationResult
import com.taltavex.core.messaging.PeerVerificationPreparationResult
import com.taltavex.stubs.backend.BackendStandIn
import com.taltavex.stubs.keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Device trust jobs of issue 12 (device link, peer verification, history transfer), run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class DeviceTrustJobsTest {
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

    private fun openSecurityCenterItem(tag: String) {
        await(hasTestTag("home-security-center"))
        compose.onNodeWithTag("home-security-center").performClick()
        await(hasTestTag("security-center-list"))
        compose.onNodeWithTag("security-center-list").performScrollToNode(hasTestTag(tag))
        compose.onNodeWithTag(tag).performClick()
    }

    @Test
    fun safetyNumberShownInTheChatIsConfirmedWithThePeersCodeAndStaysVerified() {
        val bob = otherPerson("bob_verify", "Bob")
        val runtime = signedUp(application, "olena_verify")
        runBlocking { runtime.chatRepository.ensureDirectConversation("chat-bob-verify", "bob_verify", "Bob") }
        ActivityScenario.launch(MainActivity::class.java).use {
            await(hasTestTag("home-chat-chat-bob-verify"))
            compose.onNodeWithTag("home-chat-chat-bob-verify").performClick()
            await(hasTestTag("chat-peer-security"))
            compose.onNodeWithTag("chat-peer-security").performClick()
            await(hasText("SAFETY NUMBER"))
            compose.onNodeWithText("UNVERIFIED").assertExists()
            compose.onNodeWithContentDescription("RAVEN verification QR").assertExists()
            // Bob's phone shows the code of Olena's device; her screen expects it for Bob's.
            val shown = (runBlocking {
                bob.chatRepository.ensureDirectConversation("chat-olena", "olena_verify", "Olena")
                bob.preparePeerVerification("olena_verify")
            } as PeerVerificationPreparationResult.Ready)
                .challenge.devices.single().qrPayload
            bob.close()
            val expected = (runBlocking { runtime.preparePeerVerification("bob_verify") } as PeerVerificationPreparationResult.Ready)
                .challenge.devices.single()
            assertEquals(expected.qrPayload, shown)
            compose.onNodeWithText(expected.safetyNumber.filter(Char::isDigit).chunked(5).joinToString(" ")).assertExists()
            // The confirm button hands the scanned codes to the runtime (the camera scanner cannot run on this JVM).
            assertTrue(runBlocking { runtime.confirmPeerVerification("bob_verify", listOf(shown)) } is PeerVerificationConfirmationResult.Verified)
            await(hasText("VERIFIED"))
        }
        val current = (application.runtimeStates.value as RavenRuntimeState.Ready).runtime
        val restarted = runBlocking {
            checkNotNull(application.createReplacementRuntime()).also { application.replaceRuntimeIfCurrent(current, it) }
        }
        val kept = runBlocking { restarted.chatRepository.conversations.first { list -> list.isNotEmpty() } }.single()
        assertEquals(ChatVerificationState.VERIFIED, kept.verificationState)
    }
}
