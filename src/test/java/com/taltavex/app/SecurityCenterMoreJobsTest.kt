/*
 * Drives more Security Center jobs, each on a freshly signed-up account, and checks their effect
 * where it lands. System prompts are passed through ShadowBiometricPrompt and settings intents
 * read from the shadow application's started-activity queue. Call decisions come from the
 * runtime's privacyControls, and device and challenge records from BackendStandIn's state. Two
 * tests need no screen: the monthly plan rules are called as a table, and the push workers run
 * directly on hand-built WorkerParameters through offMain, which keeps the main looper moving
 * while their work runs on IO.
 */
package com.taltavex.app

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.DelegatingWorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.taltavex.core.messaging.IncomingCallAudience
import com.taltavex.core.messaging.IncomingCallPrivacyDecision
import com.taltavex.stubs.backend.BackendStandIn
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** More Security Center jobs, done from MainActivity → Home → Security Center the way a user does them. */
@RunWith(RobolectricTestRunner::class)
class SecurityCenterMoreJobsTest {
    /**
     * Order 0 sets the host rule up before the compose rule at order 1.
     */
    @get:Rule(order = 0)
    val host = RavenHostRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    /**
     * checkNotNull fails the test if startOnce returns null; otherwise this is the backend state
     * the tests read and change.
     */
    private val standIn get() = checkNotNull(BackendStandIn.startOnce()).state

    /** Activities the app started so far (e.g. a permission request), dropped so the next click's is read alone. */
    private fun clearStartedActivities() {
        // The loop body is empty; each read of nextStartedActivity removes one queued intent until
        // none is left.
        while (shadowOf(application).nextStartedActivity != null) Unit
    }

    /**
     * Fails the test if the last action started no activity.
     */
    private fun nextStarted(): Intent = checkNotNull(shadowOf(application).nextStartedActivity)

    /** The system prompt the app opened is passed, as the user would pass it. */
    private fun authenticate() {
        // Compose goes idle first, so the prompt the click opened exists before its session is
        // passed.
        compose.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    }

    @Test
    fun appLockLocksTheAppInTheBackgroundAndSystemAuthenticationUnlocksAndTurnsItOff() {
        signedUp(application, "olena_lock")
        // The keyguard shadow reports a secure device before launch, so system authentication has
        // a screen lock to stand on.
        shadowOf(application.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // The switch has no tag, so it is matched as the toggleable node beside the App lock text.
        val lockSwitch = isToggleable() and hasAnySibling(hasText("App lock"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.openSecurityCenter(hasText("App lock"))
            compose.await(lockSwitch and isEnabled())
            // Turning the lock on asks for authentication; the switch reads on only after the
            // prompt is passed.
            compose.onNode(lockSwitch).assertIsOff().performClick()
            authenticate()
            compose.await(lockSwitch and isEnabled() and isOn())

            // Moving to CREATED and back to RESUMED sends the activity to the background and
            // returns it, which must lock the app.
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.await(hasText("App locked"))
            // Unlock opens the system prompt, which authenticate then passes.
            compose.onNodeWithText("Unlock").performClick()
            authenticate()
            // Unlocking returns to the Security Center it left; turning the lock off asks again.
            compose.await(lockSwitch and isEnabled() and isOn())
            // Turning the lock off opens another prompt.
            compose.onNode(lockSwitch).performClick()
            authenticate()
            compose.await(lockSwitch and isEnabled() and isOff())
        }
    }

    @Test
    fun notificationCardReportsAndroidAccessAndOpensItsSystemSettings() {
        signedUp(application, "olena_notice_card")
        // Denies the full-screen intent permission that RavenHostRule granted, for this test only.
        shadowOf(application).denyPermissions(Manifest.permission.USE_FULL_SCREEN_INTENT)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.openSecurityCenter(hasText("Incoming call screen"))
            // The first line reports notifications still allowed; the second reports the denied
            // full-screen permission.
            compose.await(hasText("Android allows RAVEN notifications."))
            compose.await(hasText("Full-screen calls are off. Incoming calls use a regular notification."))
            // The card's settings buttons may lie below the screen's edge, so they are pressed through their click action.
            clearStartedActivities()
            // performSemanticsAction runs OnClick directly, without scrolling to the node or
            // touching it.
            compose.onNode(hasText("Full-screen calls")).performSemanticsAction(SemanticsActions.OnClick)
            val fullScreen = nextStarted()
            assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, fullScreen.action)
            // The full-screen settings intent names this app through a package: data URI.
            assertEquals("package:${application.packageName}", fullScreen.dataString)

            // The user turns RAVEN's notifications off in Android settings and comes back.
            shadowOf(application.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
            // Backgrounding and resuming makes the card read Android's notification access again.
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.await(hasText("RAVEN notifications are off. Enable them in Android settings."))
            clearStartedActivities()
            // The intent queue is cleared again, so only this button's intent is read.
            compose.onNode(hasText("Notification settings")).performSemanticsAction(SemanticsActions.OnClick)
            val notifications = nextStarted()
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.action)
            // The notification settings intent names the app through EXTRA_APP_PACKAGE instead of
            // a data URI.
            assertEquals(application.packageName, notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
    }

    @Test
    fun privacyLetsOnlyApprovedContactsCallAndBlocksAndUnblocksAContact() {
        val runtime = signedUp(application, "olena_callers")
        // Kept so decisions and policy can be read directly, also after the activity has closed.
        val controls = checkNotNull(runtime.privacyControls)
        runBlocking {
            // Two contacts to act on: Dan is approved and revoked, Eve is blocked and unblocked.
            runtime.chatRepository.ensureDirectConversation("chat-dan", "dan_callers", "Dan")
            runtime.chatRepository.ensureDirectConversation("chat-eve", "eve_callers", "Eve")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSecurityCenter(hasTestTag("security-privacy"))
            compose.onNodeWithTag("security-privacy").performClick()
            compose.await(hasTestTag("privacy-settings"))
            // Each audience option's tag ends in its enum name, here APPROVED_CALLERS.
            compose.onNodeWithTag("privacy-incoming-APPROVED_CALLERS").performClick()
            compose.await(hasTestTag("privacy-incoming-APPROVED_CALLERS") and isSelected() and isEnabled())
            // With that audience, a contact not yet approved gets REQUEST_APPROVAL.
            assertEquals(IncomingCallPrivacyDecision.REQUEST_APPROVAL, controls.incomingDecision("dan_callers"))

            val list = compose.onNodeWithTag("privacy-settings")
            list.performScrollToNode(hasTestTag("privacy-approve-contact-dan_callers"))
            compose.onNodeWithTag("privacy-approve-contact-dan_callers").performClick()
            compose.await(hasTestTag("privacy-revoke-dan_callers") and isEnabled())
            // Approved, Dan may call directly, and his row now offers revoke.
            assertEquals(IncomingCallPrivacyDecision.ALLOW, controls.incomingDecision("dan_callers"))
            list.performScrollToNode(hasTestTag("privacy-revoke-dan_callers"))
            compose.onNodeWithTag("privacy-revoke-dan_callers").performClick()
            compose.await(hasTestTag("privacy-approve-contact-dan_callers") and isEnabled())
            // Revoking returns Dan to REQUEST_APPROVAL and brings back the approve button.
            assertEquals(IncomingCallPrivacyDecision.REQUEST_APPROVAL, controls.incomingDecision("dan_callers"))

            list.performScrollToNode(hasTestTag("privacy-block-contact-eve_callers"))
            compose.onNodeWithTag("privacy-block-contact-eve_callers").performClick()
            // The wait reads the controls' decision, not the screen, because the unblock button is
            // only scrolled to afterwards.
            compose.waitUntil(30_000) { controls.incomingDecision("eve_callers") == IncomingCallPrivacyDecision.BLOCKED }
            list.performScrollToNode(hasTestTag("privacy-unblock-eve_callers"))
            compose.await(hasTestTag("privacy-unblock-eve_callers") and isEnabled())
            compose.onNodeWithTag("privacy-unblock-eve_callers").performClick()
            // Unblocked, Eve is listed with the contacts who may be allowed to call.
            compose.await(hasTestTag("privacy-approve-contact-eve_callers"))
        }
        val policy = controls.state.value.policy
        assertEquals(IncomingCallAudience.APPROVED_CALLERS, policy.incomingCalls)
        // After the revoke and the unblock, both lists are empty while the audience stays
        // APPROVED_CALLERS, so Eve is back to REQUEST_APPROVAL.
        assertTrue(policy.blockedPeers.isEmpty() && policy.approvedCallers.isEmpty())
        assertEquals(IncomingCallPrivacyDecision.REQUEST_APPROVAL, controls.incomingDecision("eve_callers"))
    }

    @Test
    fun deviceVerificationIsRefusedForAKeyWithoutHardwareAttestationAndKeepsTheRequestForRetry() {
        signedUp(application, "olena_enroll")
        // The exact error text the card must show after the refusal and after the retry.
        val refused = "The server did not confirm this device's account access."
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSecurityCenter(hasTestTag("device-enrollment-card"))
            // A new account starts unverified.
            compose.await(hasTestTag("device-enrollment-status") and hasText("Not yet verified"))
            compose.onNodeWithTag("device-enrollment-start").performClick()
            // The stand-in keystore's key carries no Android key attestation, so the server refuses it (403).
            compose.await(hasTestTag("device-enrollment-error") and hasText(refused))
            // After the refusal the status reads incomplete, and the start button turns into a
            // retry.
            compose.onNodeWithTag("device-enrollment-status").assertTextEquals("Verification incomplete")
            compose.onNodeWithTag("device-enrollment-start").assertTextEquals("Retry request").performClick()
            // The button is enabled again once the retry has ended.
            compose.await(hasTestTag("device-enrollment-start") and isEnabled())
            compose.onNodeWithTag("device-enrollment-error").assertTextEquals(refused)
            // Completion was attempted, so the key is kept: no reset is offered.
            compose.onNodeWithTag("device-enrollment-reset").assertDoesNotExist()
        }
        // No challenge result whose key starts olena_enroll:1: was recorded, so the server
        // completed none for this account.
        assertTrue(standIn.challenges.results.keys.none { it.startsWith("olena_enroll:1:") })
    }

    @Test
    fun newAccountDeviceIsNoticedAcknowledgedAndRevoked() {
        signedUp(application, "olena_devices")
        val account = standIn.account("olena_devices")
        // addDevice gives the account another device on the server before launch, which the notice
        // card then reports.
        standIn.addDevice(account)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSecurityCenter(hasText("New account devices"))
            // A check still running keeps the button disabled. The card grows as the check ends, which may
            // leave its buttons below the screen's edge, so they are pressed through their click action.
            compose.await(hasTestTag("device-notice-acknowledge") and isEnabled())
            compose.onNodeWithTag("device-notice-devices")
                .assertTextEquals("Devices this phone has not seen yet have access to your account: 2.")
            // Acknowledging clears the notice.
            compose.onNodeWithTag("device-notice-acknowledge").performSemanticsAction(SemanticsActions.OnClick)
            compose.await(hasText("No new devices."))

            compose.onNodeWithTag("security-center-list").performScrollToNode(hasText("Account devices"))
            // The added device is listed as Device 2, apart from the row for this phone.
            compose.await(hasText("Device 2"))
            compose.onNodeWithText("This phone").assertExists()
            compose.onNodeWithText("Revoke access").performSemanticsAction(SemanticsActions.OnClick)
            // Revoke access only opens a confirmation; its Revoke button does the revocation.
            compose.onNodeWithText("Revoke").performClick()
            compose.await(hasText("Access revoked"))
        }
        // The server's record for device 2 reads REVOKED after the confirmation.
        assertEquals("REVOKED", account.devices.getValue(2).status)
    }

    @Test
    fun subscriptionCardShowsNoActivePlanWhenPurchasesAreUnavailable() {
        signedUp(application, "olena_plan")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSecurityCenter(hasText("RAVEN PREMIUM"))
            // Without purchases, the card still names the monthly plan but offers neither an
            // active state nor a Subscribe button.
            compose.await(hasText("Purchases are not available for this version of RAVEN yet."))
            compose.onNodeWithText("Monthly subscription").assertExists()
            compose.onNodeWithText("Subscription active").assertDoesNotExist()
            compose.onNodeWithText("Subscribe").assertDoesNotExist()
        }
    }

    @Test
    fun monthlyPlanRulesTakeOnlyOnePlainMonthlyPhaseAtThePinnedUsdPrice() {
        // The default phase list, which the rules accept; each case below changes one thing from
        // it.
        val month = listOf(Triple("P1M", 1, 30_000_000L))
        // Defaults form an accepted plan; the expected product id monthly is fixed as the rules'
        // first argument.
        fun accepts(
            plan: String = "monthly",
            offerId: String? = null,
            installments: Boolean = false,
            phases: List<Triple<String, Int, Long>> = month,
            currency: String = "USD",
        ) = RavenMonthlyPlanRules.accepts("monthly", plan, offerId, installments, phases, currency)
        assertTrue(accepts())
        // A non-USD currency is accepted with another amount, while a changed amount in USD is
        // refused on the next line.
        assertTrue(accepts(phases = listOf(Triple("P1M", 1, 27_990_000L)), currency = "EUR"))
        assertFalse(accepts(phases = listOf(Triple("P1M", 1, 29_990_000L))))
        assertFalse(accepts(plan = "yearly"))
        assertFalse(accepts(offerId = "intro"))
        assertFalse(accepts(installments = true))
        // An extra leading phase is refused even when the monthly phase follows it.
        assertFalse(accepts(phases = listOf(Triple("P1W", 2, 0L)) + month))
        assertFalse(accepts(phases = listOf(Triple("P1Y", 1, 30_000_000L))))
        // A zero amount is refused even in a non-USD currency.
        assertFalse(accepts(phases = listOf(Triple("P1M", 1, 0L)), currency = "EUR"))
        // The currency code is matched case-sensitively, so usd is refused.
        assertFalse(accepts(currency = "usd"))
    }

    @Test
    fun developerAndSupportLinksOpenTheirIntents() {
        signedUp(application, "olena_links")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSecurityCenter(hasTestTag("developer-website"))
            // Each link is scrolled into view, the queue cleared and the link clicked, and an
            // ACTION_VIEW intent with exactly that URI is expected.
            fun opens(tag: String, uri: String) {
                compose.onNodeWithTag("security-center-list").performScrollToNode(hasTestTag(tag))
                clearStartedActivities()
                compose.onNodeWithTag(tag).performClick()
                val started = nextStarted()
                assertEquals(Intent.ACTION_VIEW, started.action)
                assertEquals(uri, started.dataString)
            }
            opens("developer-website", "https://developer.example/")
            opens("developer-instagram", "https://www.instagram.com/raven.developer.example")
            opens("security-support-email", "mailto:support@developer.example")
            opens("security-account-deletion-request", "https://downloads.example/account-deletion")
        }
    }

    @Test
    fun pushTokenWorkReportsUnavailableAndThePushSyncWorkerStillSyncs() {
        signedUp(application, "olena_push")
        // This build carries no FCM options, so there is no push client to register with.
        assertNull(PushClientOptions.read())
        // The token worker still reports success without a push client, and the server keeps no
        // push token for device 1.
        assertEquals(ListenableWorker.Result.success(), offMain { RavenPushTokenWorker(application, workerParameters()).doWork() })
        assertNull(standIn.account("olena_push").devices.getValue(1).pushToken)
        // The sync a push would start still runs through the worker: runtime, message sync, call hand-off.
        assertEquals(ListenableWorker.Result.success(), offMain { RavenPushSyncWorker(application, workerParameters()).doWork() })
    }

    /**
     * A fresh id, empty input, no tags, zero run attempts and generation, and single-thread
     * executors; the progress and foreground updaters throw if called, so either use fails the
     * test.
     */
    private fun workerParameters() = WorkerParameters(
        UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
        Executors.newSingleThreadExecutor(), Dispatchers.Default,
        WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), DelegatingWorkerFactory(),
        { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") },
    )

    /** Runs [block] off the main thread while the main looper runs, as the app's main-thread hops need. */
    @OptIn(DelicateCoroutinesApi::class)
    private fun <T> offMain(block: suspend () -> T): T {
        // The block runs on IO, so its hops to the main thread can be served by the loop below.
        val result = GlobalScope.async(Dispatchers.IO) { block() }
        val deadline = System.currentTimeMillis() + 60_000
        while (!result.isCompleted && System.currentTimeMillis() < deadline) {
            // Unlike pace(), this advances the looper's clock by 10 ms per turn without sleeping.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        // await rethrows any exception the block threw, so a failing worker fails the test.
        return runBlocking { result.await() }
    }
}
