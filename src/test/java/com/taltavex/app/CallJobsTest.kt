package com.taltavex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.taltavex.core.calls.CallHistoryDirection
import com.taltavex.core.calls.CallId
import com.taltavex.core.calls.CallHistoryOutcome
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.CallPhase
import com.taltavex.core.calls.CallState
import com.taltavex.core.calls.OutgoingCallStartResult
import com.taltavex.core.messaging.IncomingCallAudience
import com.taltavex.core.messaging.LocalPrivacyAction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Call jobs from the app's start, between the app and another person's installation on the
 * same backend and WebRTC stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    @get:Rule(order = 0)
    val host = CallHostRule()

    // Effects resume on the test thread, as in the app on main.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    @Test
    fun incomingCallRingsThroughAFullScreenCallNotification() {
        val app = signedUp(application, "olena_ring")
        Peer("bob_ring", app, "olena_ring").use { bob ->
            bob.ring(CallMediaMode.AUDIO)
            val posted = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications.single()
            assertEquals("raven_incoming_calls_v2", posted.channelId)
            assertEquals(Notification.CATEGORY_CALL, posted.category)
            assertEquals(Notification.CallStyle::class.java.name, posted.extras.getString(Notification.EXTRA_TEMPLATE))
            // The full-screen intent opens the incoming-call screen for this ring.
            val screen = shadowOf(posted.fullScreenIntent).savedIntent
            assertEquals(RavenIncomingCallActivity::class.java.name, screen.component?.className)
        }
    }

    @Test
    fun callHangUpBeforeAnswerIsAMissedCallInHistory() {
        val app = signedUp(application, "olena_missed")
        Peer("bob_missed", app, "olena_missed").use { bob ->
            val callId = bob.ring(CallMediaMode.AUDIO)
            onIo { bob.engine.hangup(callId) }
            awaitApp(app) { it.phase == CallPhase.TERMINATED }
            val missed = app.callHistory!!.entries.value.single()
            assertEquals(CallHistoryDirection.INCOMING, missed.direction)
            assertEquals(CallHistoryOutcome.MISSED, missed.outcome)
            // The ring's notification is withdrawn.
            assertTrue(shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        }
    }

    @Test
    fun theIncomingScreenRingsItsRingtoneUntilDeclinedWhichEndsTheRingOnBothSides() {
        val app = signedUp(application, "olena_decline")
        // The device's ringtone (the ring channel's default sound), its media, and a ring volume.
        Settings.System.putString(application.contentResolver, Settings.System.RINGTONE, "content://media/internal/audio/media/7")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(application, Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val audioManager = checkNotNull(application.getSystemService(AudioManager::class.java))
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        val audio = shadowOf(audioManager)
        Peer("bob_decline", app, "olena_decline").use { bob ->
            bob.ring(CallMediaMode.AUDIO)
            ActivityScenario.launch<RavenIncomingCallActivity>(incomingScreen()).use {
                compose.await(hasText("Decline"))
                // Open on the screen, the app rings itself (in the background the notification's channel sound does).
                compose.waitUntil(30_000) { audio.lastAudioFocusRequest?.audioFocusRequest?.audioAttributes?.usage == AudioAttributes.USAGE_NOTIFICATION_RINGTONE }
                val ring = audio.lastAudioFocusRequest.audioFocusRequest
                // Still held: the ringtone's player started (a failed start gives its audio focus straight back).
                assertNull(audio.lastAbandonedAudioFocusRequest)
                compose.onNodeWithText("Decline").performClick()
                bob.awaitBoth { it.phase == CallPhase.TERMINATED }
                assertEquals(CallHistoryOutcome.DECLINED, app.callHistory!!.entries.value.single().outcome)
                compose.waitUntil(30_000) { audio.lastAbandonedAudioFocusRequest === ring }
            }
        }
    }

    @Test
    fun anEarlierRingsScreenIntentDeliveredAgainLeavesTheRingingCallsScreenOpen() {
        val app = signedUp(application, "olena_again")
        Peer("bob_again", app, "olena_again").use { bob ->
            val first = bob.ring(CallMediaMode.AUDIO)
            val earlier = incomingScreen()
            onIo { bob.engine.hangup(first) }
            bob.awaitBoth { it.phase == CallPhase.TERMINATED }
            onIo { bob.engine.resetTerminated(first) }
            bob.ring(CallMediaMode.AUDIO)
            val screen = Robolectric.buildActivity(RavenIncomingCallActivity::class.java, incomingScreen()).setup()
            compose.await(hasText("Decline"))
            // The first ring's intent reaches the open screen again; it is not this ring's, and the screen stays.
            screen.newIntent(earlier)
            compose.await(hasText("Decline"))
            assertFalse(screen.get().isFinishing)
            screen.pause().stop().destroy()
        }
    }

    @Test
    fun aRingNobodyAnswersEndsAsAMissedCallAfterItsTimeout() {
        val app = signedUp(application, "olena_unanswered")
        Peer("bob_unanswered", app, "olena_unanswered").use { bob ->
            bob.ring(CallMediaMode.AUDIO)
            val rang = System.currentTimeMillis()
            bob.awaitBoth(timeoutMillis = 70_000) { it.phase == CallPhase.TERMINATED }
            // The ring lasts 45 s; then it is a missed call for the app and unanswered for Bob.
            assertTrue(System.currentTimeMillis() - rang > 40_000)
            assertEquals(CallHistoryOutcome.MISSED, app.callHistory!!.entries.value.single().outcome)
            assertEquals(CallHistoryOutcome.NO_ANSWER, bob.runtime.callHistory!!.entries.value.single().outcome)
        }
    }

    @Test
    fun aCallerOutsideTheCallAudienceNeverRingsAndIsLeftAsARequestToApprove() {
        val app = signedUp(application, "olena_gate")
        Peer("bob_gate", app, "olena_gate").use { bob ->
            onIo { app.applyPrivacyAction(LocalPrivacyAction.SetIncomingCalls(IncomingCallAudience.APPROVED_CALLERS)) }
            val started = onIo { bob.engine.startOutgoing("olena_gate", CallMediaMode.AUDIO) } as OutgoingCallStartResult.Started
            // The app takes the offer and its privacy gate refuses it: no ring, and Bob waits among the requests.
            val requests = { checkNotNull(app.privacyControls).state.value.policy.pendingCallRequests }
            val deadline = System.currentTimeMillis() + 30_000
            while (requests().isEmpty() && System.currentTimeMillis() < deadline) onIo { application.syncFromPush(app) }
            assertEquals(listOf("bob_gate"), requests())
            assertEquals(CallPhase.IDLE, onIo { app.currentCallState() }?.phase)
            assertTrue(shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
            onIo { bob.engine.hangup(checkNotNull(started.state.callId)) }
        }
    }

    @Test
    fun aCallFromAPeerWhoseIdentityKeyChangedDoesNotRingAndHomeShowsTheKeyChange() {
        val app = signedUp(application, "olena_rekey")
        Peer("bob_rekey", app, "olena_rekey").use { bob ->
            // The app learns Bob's identity key from his first text.
            bobSends(bob.runtime, "olena_rekey", "Hi")
            appSyncs(app)
            assertEquals("Hi", app.chatRepository.conversations.value.single().lastMessagePreview)
            // Bob's app loses its keys, as a reinstall on the same device does; it opens again with a new identity.
            onIo { bob.runtime.database.execute("DELETE FROM raven_protocol_state WHERE namespace LIKE ? OR namespace = ?", arrayOf("signal.%", "prekey.publish.v1")) }
        }
        onIo { RavenRuntime.create(OtherInstall(application, "bob_rekey")) }.use { bob ->
            onIo { bob.activateServices(); bob.chatRepository.ensureDirectConversation("direct:olena_rekey", "olena_rekey", "Olena") }
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.await(hasTestTag("home-section-contacts"))
                compose.onNodeWithTag("home-section-contacts").performClick()
                val started = onIo { checkNotNull(bob.callRuntimeOwner).assembly.runtime.startOutgoing("olena_rekey", CallMediaMode.AUDIO) }
                check(started is OutgoingCallStartResult.Started) { "$started" }
                // The running app drops the call signal and marks Bob's key changed; nothing rings.
                compose.waitUntil(30_000) { pace(); compose.onAllNodes(hasText("@bob_rekey · key changed")).fetchSemanticsNodes().isNotEmpty() }
                assertEquals(CallPhase.IDLE, onIo { app.currentCallState() }?.phase)
                assertTrue(shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications.none { it.channelId == "raven_incoming_calls_v2" })
            }
        }
    }

    private fun awaitApp(app: RavenRuntime, done: (CallState) -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            onIo { application.syncFromPush(app) }
            if (done(checkNotNull(onIo { app.currentCallState() }))) return
        }
        error("call state: ${onIo { app.currentCallState() }}")
    }
}

/**
 * Another person's device in a call with the app. Its call engine is driven below its platform session:
 * that session (the foreground service) and the media priority gate are one per process, and the app
 * under test holds them here.
 */
@OptIn(DelicateCoroutinesApi::class)
internal class Peer(username: String, private val app: RavenRuntime, private val appUsername: String) : AutoCloseable {
    val runtime = otherPerson(username, username.substringBefore('_').replaceFirstChar(Char::uppercase))
    val engine get() = checkNotNull(runtime.callRuntimeOwner).assembly.runtime

    init {
        onIo {
            runtime.activateServices()
            // Calls are taken only from the peers of a conversation, on both sides.
            runtime.chatRepository.ensureDirectConversation("direct:$appUsername", appUsername, "Olena")
            app.chatRepository.ensureDirectConversation("direct:$username", username, "Bob")
        }
    }

    /** Calls the app; returns once the app's own sync entry has it ringing. */
    fun ring(mode: CallMediaMode): CallId {
        val started = onIo { engine.startOutgoing(appUsername, mode) }
        check(started is OutgoingCallStartResult.Started) { "$started" }
        val application = ApplicationProvider.getApplicationContext<RavenApplication>()
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            onIo { application.syncFromPush(app) }
            if (onIo { app.currentCallState() }?.phase == CallPhase.INCOMING_RINGING) return checkNotNull(started.state.callId)
        }
        error("no ring")
    }

    /** Syncs both sides' call signals until the app's and this side's call states pass [done]. */
    fun awaitBoth(timeoutMillis: Long = 30_000, done: (CallState) -> Boolean) {
        val application = ApplicationProvider.getApplicationContext<RavenApplication>()
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            onIo { application.syncFromPush(app); runtime.syncIncomingCalls() }
            val states = onIo { app.currentCallState() to engine.currentState() }
            if (done(checkNotNull(states.first)) && done(checkNotNull(states.second))) return
        }
        error("call states: ${onIo { app.currentCallState() to engine.currentState() }}")
    }

    override fun close() {
        runtime.close()
    }
}

/** The screen the ring's full-screen intent opens. */
internal fun incomingScreen(): Intent {
    val notifications = ApplicationProvider.getApplicationContext<RavenApplication>().getSystemService(NotificationManager::class.java)
    return shadowOf(shadowOf(notifications).allNotifications.single().fullScreenIntent).savedIntent
}

/** The host, and the device's part for calls: a boot count (the call invitation clock reads it) and the permissions the user grants. */
class CallHostRule : ExternalResource() {
    override fun before() {
        RavenHostRule().before()
        val application = ApplicationProvider.getApplicationContext<RavenApplication>()
        Settings.Global.putInt(application.contentResolver, Settings.Global.BOOT_COUNT, 1)
        shadowOf(application).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
        )
    }
}
