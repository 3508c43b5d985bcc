/*
 * Runs device trust jobs against MainActivity under Robolectric: peer verification of a safety
 * number, finishing a confirmation left pending, and exporting and importing an encrypted history
 * archive. A second person's runtime comes from otherPerson and is closed once his code is taken.
 * Tests reach screens through the shared compose helpers (openSecurityCenter, revealChat, await)
 * and drive the runtime directly where the UI cannot, such as the camera scanner. The document
 * picker is answered through Robolectric's activity shadow, and the archive bytes live in an
 * in-memory stream registered on the content resolver.
 */
package com.taltavex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onFirst
import com.taltavex.core.messaging.HistoryTransferKey
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf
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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Device trust jobs (device link, peer verification, history transfer), run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class DeviceTrustJobsTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so its setup is done before any test launches
     * MainActivity.
     */
    @get:Rule(order = 0)
    val host = RavenHostRule()

    /**
     * The empty rule launches nothing itself; each test starts MainActivity through
     * ActivityScenario, and the rule then finds that activity's compose content.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * A getter, so the application is looked up on each use rather than held from construction.
     */
    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    private fun openSecurityCenterItem(tag: String) {
        // openSecurityCenter stops once an item with the tag is present, so the click below finds
        // it; the tag must match one node or onNodeWithTag fails.
        compose.openSecurityCenter(hasTestTag(tag))
        compose.onNodeWithTag(tag).performClick()
    }

    /** The verification code Bob's phone shows for the app's device of [appUsername], once he has a chat with her. */
    private fun codeOnBobsPhone(bob: RavenRuntime, appUsername: String): String = (runBlocking {
        // Bob needs a chat with her before he can prepare verification for her username.
        bob.chatRepository.ensureDirectConversation("chat-olena", appUsername, "Olena")
        // The cast outside throws if preparation is not Ready, and single() fails unless she has
        // exactly one device.
        bob.preparePeerVerification(appUsername)
    } as PeerVerificationPreparationResult.Ready).challenge.devices.single().qrPayload

    @Test
    fun safetyNumberShownInTheChatIsConfirmedWithThePeersCodeAndStaysVerified() {
        // Bob's runtime is created before Olena signs up and is closed once his code has been
        // read.
        val bob = otherPerson("bob_verify", "Bob")
        val runtime = signedUp(application, "olena_verify")
        runBlocking { runtime.chatRepository.ensureDirectConversation("chat-bob-verify", "bob_verify", "Bob") }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.await(hasTestTag("home-chat-chat-bob-verify"))
            compose.onNodeWithTag("home-chat-chat-bob-verify").performClick()
            compose.revealChat()
            compose.await(hasTestTag("chat-peer-security"))
            compose.onNodeWithTag("chat-peer-security").performClick()
            compose.await(hasText("SAFETY NUMBER"))
            compose.onNodeWithText("UNVERIFIED").assertExists()
            compose.onNodeWithContentDescription("RAVEN verification QR").assertExists()
            // Bob's phone shows the code of Olena's device; her screen expects it for Bob's.
            val shown = codeOnBobsPhone(bob, "olena_verify")
            bob.close()
            // Olena's runtime prepares its own challenge for Bob; its single device entry gives
            // both the QR payload she expects and the safety number her screen shows.
            val expected = (runBlocking { runtime.preparePeerVerification("bob_verify") } as PeerVerificationPreparationResult.Ready)
                .challenge.devices.single()
            assertEquals(expected.qrPayload, shown)
            // The screen groups the safety number's digits in fives, so the digits 123456789012
            // would appear as "12345 67890 12".
            compose.onNodeWithText(expected.safetyNumber.filter(Char::isDigit).chunked(5).joinToString(" ")).assertExists()
            // The confirm button hands the scanned codes to the runtime (the camera scanner cannot run on this JVM).
            assertTrue(runBlocking { runtime.confirmPeerVerification("bob_verify", listOf(shown)) } is PeerVerificationConfirmationResult.Verified)
            // The screen picks up the VERIFIED state set through the runtime, without any click.
            compose.await(hasText("VERIFIED"))
        }
        // Throws unless the application currently holds a Ready runtime.
        val current = (application.runtimeStates.value as RavenRuntimeState.Ready).runtime
        // A replacement runtime is built off the main thread and swapped in for the captured one,
        // so the assertion below reads the state through a runtime opened anew.
        val restarted = onIo {
            checkNotNull(application.createReplacementRuntime()).also { application.replaceRuntimeIfCurrent(current, it) }
        }
        // first suspends until the new runtime has loaded a non-empty list; single() then requires
        // exactly one conversation.
        val kept = runBlocking { restarted.chatRepository.conversations.first { list -> list.isNotEmpty() } }.single()
        assertEquals(ChatVerificationState.VERIFIED, kept.verificationState)
    }

    @Test
    fun aConfirmationLeftPendingIsFinishedByThePeerSecurityScreenAndTheChatSendsAgain() {
        val runtime = signedUp(application, "olena_pending")
        // use closes Bob's runtime as soon as his code is taken; the rest of the test needs only
        // the code.
        val shown = otherPerson("bob_pending", "Bob").use { bob -> codeOnBobsPhone(bob, "olena_pending") }
        runBlocking { runtime.chatRepository.ensureDirectConversation("chat-bob-pending", "bob_pending", "Bob") }
        // The storage refuses the snapshot's final commit once (a trigger takes no bound values): the
        // confirmation is left pending finalization.
        runtime.database.execute(
            """
CREATE TEMP TRIGGER refuse_final_commit BEFORE INSERT ON raven_protocol_state
WHEN NEW.namespace = 'verification.peer_snapshot.v1'
    AND EXISTS (SELECT 1 FROM raven_protocol_state WHERE namespace = NEW.namespace AND state_key = NEW.state_key)
BEGIN SELECT RAISE(ABORT, 'final commit refused'); END
""".trimIndent(),
        )
        // With the trigger in place the confirmation must come back as RetryPending with this
        // code, not as Verified.
        assertEquals(
            PeerVerificationConfirmationResult.RetryPending("VERIFICATION_FINAL_COMMIT_PENDING"),
            runBlocking { runtime.confirmPeerVerification("bob_pending", listOf(shown)) },
        )
        // Dropping the trigger lets the next attempt's final commit through, which the security
        // screen then performs.
        runtime.database.execute("DROP TRIGGER refuse_final_commit")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.await(hasTestTag("home-chat-chat-bob-pending"))
            compose.onNodeWithTag("home-chat-chat-bob-pending").performClick()
            compose.revealChat()
            // Opening the peer's security screen finishes the pending confirmation, then shows the fresh challenge.
            compose.onNodeWithTag("chat-peer-security").performClick()
            compose.await(hasText("SAFETY NUMBER"))
            compose.onNodeWithText("VERIFIED").assertExists()
            // Back leaves the security screen for the chat, whose contents must be revealed again
            // before typing.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.revealChat()
            compose.onNodeWithTag("chat-composer").performTextInput("Verified now")
            compose.onNodeWithTag("chat-send").performClick()
            // The text reaching Sent shows the chat sends again once the confirmation is finished.
            compose.await(hasText("Verified now") and hasText("· Sent", substring = true))
        }
    }

    /** Answers the document picker the screen opened with [document], as the system picker does. */
    private fun pickDocument(activity: MainActivity, document: Uri) {
        // Takes the intent most recently started for a result; checkNotNull fails the test if the
        // screen did not open a picker.
        val started = checkNotNull(shadowOf(activity).nextStartedActivityForResult)
        // Delivers RESULT_OK with the document as data, which goes back to the screen as a picker
        // result would.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(document))
    }

    /** Scrolls the transfer page's list to [matcher], waiting until it holds such an item. */
    private fun scrollToHistory(matcher: SemanticsMatcher) = compose.waitUntil(30_000) {
        // The scroll throws while the list has no matching item; runCatching turns that into false
        // so waitUntil retries for up to 30 s, and onNode needs exactly one scrollable node.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isSuccess
    }

    /**
     * Scrolls the item into the composition first, so the returned node can be clicked or typed
     * into.
     */
    private fun historyItem(tag: String) = scrollToHistory(hasTestTag(tag)).let { compose.onNodeWithTag(tag) }

    private fun awaitHistoryItem(tag: String, text: String) = scrollToHistory(hasTestTag(tag) and hasText(text))

    @Test
    fun historyExportedWithItsKeyIsImportedBrowsedAndExportedAgain() {
        val runtime = signedUp(application, "olena_archive")
        runBlocking {
            runtime.chatRepository.ensureDirectConversation("chat-bob-archive", "bob_archive", "Bob")
            runtime.chatRepository.enqueueOutgoingText("chat-bob-archive", "remember this")
        }
        // The document the picker names, kept by its provider (here the resolver's registered streams).
        val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ARAVEN-history.rvn")
        // Export writes into this buffer, and each import read gets a fresh stream over the bytes
        // saved so far, so import reads back what export wrote.
        val saved = ByteArrayOutputStream()
        shadowOf(application.contentResolver).registerOutputStream(document, saved)
        shadowOf(application.contentResolver).registerInputStreamSupplier(document) { saved.toByteArray().inputStream() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var activity: MainActivity
            // The activity is captured for pickDocument, which needs its shadow to answer the
            // picker.
            scenario.onActivity { activity = it }
            openSecurityCenterItem("security-history-transfer")
            compose.await(hasTestTag("history-create-export"))
            compose.onNodeWithTag("history-create-export").performClick()
            historyItem("history-save-export").performClick()
            pickDocument(activity, document)
            awaitHistoryItem("history-notice", "The encrypted archive was saved on this device. Keep the key below separate from it.")
            // A non-empty buffer shows the archive bytes went to the picked document.
            assertTrue(saved.size() > 0)
            historyItem("history-show-key").performClick()
            // The key is read from the node's displayed text, as a person would copy it.
            val key = compose.onNodeWithTag("history-export-key").fetchSemanticsNode().config[SemanticsProperties.Text].single().text

            historyItem("history-pick-import").performClick()
            pickDocument(activity, document)
            compose.await(hasText("File selected"))
            // The harmless mistake: another archive's key opens nothing.
            val wrong = HistoryTransferKey.random().use(HistoryTransferKeyText::encode)
            historyItem("history-import-key").performTextInput(wrong)
            historyItem("history-import").performClick()
            awaitHistoryItem("history-error", "Could not open the archive. Check the key; the file may also be damaged.")
            historyItem("history-import-key").performTextClearance()
            // The field is already scrolled into view by the clearance above, so it is found by
            // tag without scrolling again.
            compose.onNodeWithTag("history-import-key").performTextInput(key)
            historyItem("history-import").performClick()
            awaitHistoryItem("history-notice", "The archive was imported.")
            scrollToHistory(hasText("Finish and clear key"))
            compose.onNodeWithText("Finish and clear key").performClick()
            // Finishing clears the key, and the export summary goes away with it.
            compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("history-export-summary")).fetchSemanticsNodes().isEmpty() }

            // single() requires exactly one stored archive, the one just imported.
            val archive = runBlocking { runtime.historyArchives() }.single().archiveId
            historyItem("history-open-$archive").performClick()
            compose.await(hasText("TRANSFERRED HISTORY"))
            compose.onNodeWithText("Bob").performClick()
            compose.await(hasText("remember this"))
            // The header's back arrow (the page's first button): from the conversation to the list, then to the transfer page.
            compose.onAllNodes(hasClickAction()).onFirst().performClick()
            compose.await(hasText("Bob"))
            compose.onAllNodes(hasClickAction()).onFirst().performClick()
            // Exported again: a new key and summary for the saved archive.
            historyItem("history-export-$archive").performClick()
            // The summary counts the one conversation and its one queued text, "remember this".
            compose.await(hasTestTag("history-export-summary") and hasText("Conversations: 1 · Messages: 1", substring = true))
        }
    }
}
