/*
 * Drives the app through Robolectric and Compose to start, answer, control and end calls and
 * conferences against Peer installations that target it. Each test signs the app up, opens one or
 * two Peers, launches MainActivity or RavenIncomingCallActivity, then moves the UI on by awaiting
 * tags or text and clicking. Under Robolectric a service start is only recorded on the shadow
 * application, so platformService takes the next recorded start, checks that it targets
 * RavenCallService and builds that service itself. ended and the conference tests then wait for
 * the matching stop and destroy the service. awaitValue, tapUntil and the explicit waitUntil calls
 * each give up after 30 seconds.
 */
package com.taltavex.app

import android.app.Notification
import android.app.NotificationManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltavex.core.calls.CallHistoryDirection
import com.taltavex.core.calls.CallHistoryOutcome
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.CallPhase
import com.taltavex.core.calls.ConferenceControlService
import com.taltavex.core.calls.ConferenceInviteKind
import com.taltavex.core.calls.ConferenceRoomRole
import com.taltavex.core.calls.OutgoingCallStartResult
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Calls the app starts (from Home's call history) and their answer, and conferences, between the app and
 * other people's installations on the backend and WebRTC stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class CallStartJobsTest {
    /**
     * Order 0 makes CallHostRule the outer rule, so its setup runs before each Compose session and
     * its teardown runs after it.
     */
    @get:Rule(order = 0)
    val host = CallHostRule()

    /**
     * createEmptyComposeRule sets up no activity, so each test launches its own through
     * ActivityScenario; the overload that takes a StandardTestDispatcher is experimental, hence
     * the opt-in.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * A getter rather than a stored value, so every use reads the application of the test that is
     * running.
     */
    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    @Test
    fun aCallBackFromHomesCallHistoryRingsTheOtherInstallation() {
        // The app and Bob's Peer are both tied to r4c_olena_back, so Bob's missed call and the
        // later redial travel between the same two accounts.
        val app = signedUp(application, "r4c_olena_back")
        Peer("r4c_bob_back", app, "r4c_olena_back").use { bob ->
            // A missed call from Bob puts him in the app's call history.
            val missed = bob.ring(CallMediaMode.AUDIO)
            onIo { bob.engine.hangup(missed) }
            bob.awaitBoth { it.phase == CallPhase.TERMINATED }
            // single() asserts that Bob's missed call is the only history entry; its key is used
            // to build the tag of the redial button below.
            val entry = app.callHistory!!.entries.value.single()
            ActivityScenario.launch(MainActivity::class.java).use {
                // The ended call's screen stays over Home until it is put away.
                compose.await(hasTestTag("call-resume"))
                compose.onNodeWithTag("call-resume").performClick()
                compose.await(hasTestTag("home-section-calls"))
                compose.onNodeWithTag("home-section-calls").performClick()
                compose.await(hasTestTag("call-history-redial-${entry.key}"))
                compose.onNodeWithTag("call-history-redial-${entry.key}").performClick()
                // Taking the recorded service start right after the tap ties the RavenCallService
                // start to the redial.
                val service = platformService()
                bob.awaitBoth { it.phase == CallPhase.OUTGOING_RINGING || it.phase == CallPhase.INCOMING_RINGING }
                // Bob is first waited on for either ringing phase; this assertion then proves that
                // he is the ringing side, so the redial reached him.
                assertEquals(CallPhase.INCOMING_RINGING, onIo { bob.engine.currentState() }.phase)
                // Bob declines; the app's call ends and its service stops.
                onIo { bob.engine.hangup(checkNotNull(bob.engine.currentState().callId)) }
                ended(bob, service)
                // The history now holds the redial beside the missed call, and its first entry
                // must read OUTGOING.
                assertEquals(CallHistoryDirection.OUTGOING, app.callHistory!!.entries.value.first().direction)
            }
        }
    }

    @Test
    fun aVideoCallFromAChatRingsTheOtherInstallation() {
        // A camera and call audio devices are registered before sign-up, so the video call has
        // hardware to use.
        callDevice()
        val app = signedUp(application, "r4c_olena_chat")
        Peer("r4c_bob_chat", app, "r4c_olena_chat").use { bob ->
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.await(hasTestTag("home-chat-direct:r4c_bob_chat"))
                compose.onNodeWithTag("home-chat-direct:r4c_bob_chat").performClick()
                // The camera shield covers an opened chat, so it is revealed before the video call
                // button is sought; the button must also be enabled, not only present.
                compose.revealChat()
                compose.await(hasTestTag("chat-video-call") and isEnabled())
                compose.onNodeWithTag("chat-video-call").performClick()
                val service = platformService()
                bob.awaitBoth { it.phase == CallPhase.OUTGOING_RINGING || it.phase == CallPhase.INCOMING_RINGING }
                val ringing = onIo { bob.engine.currentState() }
                // Pairing phase with media mode checks in one assertion that the ring Bob receives
                // carries video and not just audio.
                assertEquals(CallPhase.INCOMING_RINGING to CallMediaMode.AUDIO_VIDEO, ringing.phase to ringing.mediaMode)
                onIo { bob.engine.hangup(checkNotNull(ringing.callId)) }
                ended(bob, service)
            }
        }
    }

    @Test
    fun anAnsweredCallRunsInTheForegroundServiceWhoseEndActionEndsItInBothHistories() {
        val app = signedUp(application, "r4c_olena_answer")
        Peer("r4c_bob_answer", app, "r4c_olena_answer").use { bob ->
            bob.ring(CallMediaMode.AUDIO)
            // The incoming-call screen is launched with the intent that incomingScreen() returns,
            // and answer taps its Accept.
            ActivityScenario.launch<RavenIncomingCallActivity>(incomingScreen()).use {
                val service = answer(bob)
                // lastForegroundNotification is the notification the service passed to
                // startForeground; it must be in the call category.
                val foreground = shadowOf(service.get()).lastForegroundNotification
                assertEquals(Notification.CATEGORY_CALL, foreground.category)
                // The notification's End call action ends the call on both sides.
                val end = shadowOf(foreground.actions.single().actionIntent).savedIntent
                // startId 2 follows the 1 that platformService's first startCommand used.
                service.get().onStartCommand(end, 0, 2)
                ended(bob, service)
            }
            // After the screen closes, each history holds exactly one COMPLETED entry, and the
            // directions mirror each other: INCOMING here and OUTGOING for Bob, who rang.
            val mine = app.callHistory!!.entries.value.single()
            val his = bob.runtime.callHistory!!.entries.value.single()
            assertEquals(CallHistoryDirection.INCOMING to CallHistoryOutcome.COMPLETED, mine.direction to mine.outcome)
            assertEquals(CallHistoryDirection.OUTGOING to CallHistoryOutcome.COMPLETED, his.direction to his.outcome)
        }
    }

    @Test
    fun anAnsweredVideoCallRunsOnTheLoudspeakerAndFrontCameraSwitchedToTheRearUntilItsEndControl() {
        callDevice()
        val app = signedUp(application, "r4c_olena_video")
        Peer("r4c_bob_video", app, "r4c_olena_video").use { bob ->
            bob.ring(CallMediaMode.AUDIO_VIDEO)
            ActivityScenario.launch<RavenIncomingCallActivity>(incomingScreen()).use {
                val service = answer(bob)
                // A video call starts on the loudspeaker (its control offers the earpiece).
                compose.await(hasContentDescription("Earpiece / headset"))
                // The call starts on the front camera; tapUntil keeps tapping the camera control
                // until it reads Rear camera, which depends on the rear camera that callDevice
                // added.
                compose.await(hasStateDescription("Front camera"))
                tapUntil("call-camera", hasStateDescription("Rear camera"))
                compose.onNodeWithTag("call-end").performClick()
                ended(bob, service)
            }
        }
    }

    @Test
    fun anAnsweredVoiceCallIsMutedAndUnmutedAndMovedToTheLoudspeakerAndBack() {
        callDevice()
        // Held so that the communication device can be read after each route change, which checks
        // the real route and not only the button's label.
        val audio = application.getSystemService(AudioManager::class.java)!!
        val app = signedUp(application, "r4c_olena_controls")
        Peer("r4c_bob_controls", app, "r4c_olena_controls").use { bob ->
            bob.ring(CallMediaMode.AUDIO)
            ActivityScenario.launch<RavenIncomingCallActivity>(incomingScreen()).use {
                val service = answer(bob)
                // The microphone control is tapped until its description flips to Unmute, and one
                // more tap must bring Mute back.
                tapUntil("call-microphone", hasContentDescription("Unmute"))
                compose.onNodeWithTag("call-microphone").performClick()
                compose.await(hasContentDescription("Mute"))
                // A voice call starts off the loudspeaker; the audio control moves it there and back to the earpiece.
                compose.onNodeWithTag("call-audio-route").performClick()
                compose.await(hasContentDescription("Earpiece / headset"))
                // The control's description names where the next tap goes: once it offers Earpiece
                // / headset, the loudspeaker must be the communication device.
                assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
                compose.onNodeWithTag("call-audio-route").performClick()
                compose.await(hasContentDescription("Speaker"))
                assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.communicationDevice?.type)
                compose.onNodeWithTag("call-end").performClick()
                ended(bob, service)
            }
        }
    }

    @Test
    fun aParticipantInvitedFromAnActiveCallGrowsItIntoAConferenceTheOtherSideIsAskedToAdopt() {
        val app = signedUp(application, "r4c_olena_conf")
        // Amy's Peer is opened around Bob's and stays open while the app invites @r4c_amy_conf.
        Peer("r4c_amy_conf", app, "r4c_olena_conf").use {
            Peer("r4c_bob_conf", app, "r4c_olena_conf").use { bob ->
                bob.ring(CallMediaMode.AUDIO)
                ActivityScenario.launch<RavenIncomingCallActivity>(incomingScreen()).use {
                    val service = answer(bob)
                    compose.await(hasTestTag("conference-add-participant"))
                    compose.onNodeWithTag("conference-add-participant").performClick()
                    compose.await(hasTestTag("conference-invitee"))
                    compose.onNodeWithTag("conference-invitee").performTextInput("@r4c_amy_conf")
                    compose.onNodeWithTag("conference-invite-confirm").performClick()
                    // The app hosts a room of the call's two ends; Bob is asked to adopt the call into it, and Amy's
                    // invitation waits for his adoption.
                    compose.waitUntil(30_000) { app.conferenceState?.value?.room != null }
                    // Two members here means only the call's two ends are in the room; Amy is not
                    // counted before Bob adopts.
                    assertEquals(ConferenceRoomRole.HOST to 2, app.conferenceState!!.value.let { it.role to it.room!!.members.size })
                    // Bob's runtime is synced on each poll, so every check sees what the latest
                    // sync brought into his conference state.
                    compose.waitUntil(30_000) {
                        onIo { bob.runtime.syncIncoming() }
                        bob.runtime.conferenceState?.value?.invitations?.any { it.kind == ConferenceInviteKind.ADOPT_ACTIVE_CALL } == true
                    }
                    // The room outlives the call; the app leaves it (as Home's Leave does), which frees the call service.
                    compose.onNodeWithTag("call-end").performClick()
                    bob.awaitBoth { it.phase == CallPhase.TERMINATED }
                    onIo { app.leaveConference() }
                    awaitValue { shadowOf(application).nextStoppedService }
                    // As in ended, the service is destroyed only after the app has asked for it to
                    // stop.
                    service.destroy()
                }
            }
        }
    }

    @Test
    fun aConferenceInvitationOpenedFromItsNotificationIsDeclinedThenAcceptedOnHomeAndLeft() {
        val app = signedUp(application, "r4c_olena_join")
        Peer("r4c_bob_join", app, "r4c_olena_join").use { bob ->
            Peer("r4c_amy_join", app, "r4c_olena_join").use { amy ->
                val room = bobAndAmysConferenceInvites(app, bob, amy)
                val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
                // This matcher limits Decline to the invitation card tagged with Bob's username;
                // it is reused after the second invitation to detect that the card has returned.
                val invitation = hasText("Decline") and hasAnyAncestor(hasTestTag("conference-invitation-r4c_bob_join"))
                // The activity opens with the Intent saved in the content PendingIntent of the
                // conference invitation notification (tag raven-conference-invitation, id 0), as
                // tapping that notification would.
                ActivityScenario.launch<MainActivity>(shadowOf(notifications.getNotification("raven-conference-invitation", 0).contentIntent).savedIntent).use {
                    compose.await(invitation)
                    compose.onNode(invitation).performClick()
                    // The decline counts as seen once Bob's sync leaves his room with no outgoing
                    // invitations.
                    compose.waitUntil(30_000) { onIo { bob.runtime.syncIncoming() }; room.state.value.outgoingInvitations.isEmpty() }
                    // Bob invites again, and the app syncs on each poll until the card scoped to
                    // Bob shows again; this time Accept is tapped.
                    onIo { bob.runtime.inviteConference("r4c_olena_join") }
                    compose.waitUntil(30_000) { onIo { app.syncIncoming() }; compose.onAllNodes(invitation).fetchSemanticsNodes().isNotEmpty() }
                    compose.onNode(hasText("Accept") and hasAnyAncestor(hasTestTag("conference-invitation-r4c_bob_join"))).performClick()
                    compose.waitUntil(30_000) {
                        onIo { bob.runtime.syncIncoming(); app.syncIncoming() }
                        // Three members means Bob, Amy and the app; both Bob and the app sync on
                        // each poll.
                        compose.onAllNodes(hasText("Conference: 3 members")).fetchSemanticsNodes().isNotEmpty()
                    }
                    // With no call before, the app starts a call platform of its own for the room.
                    val service = platformService()
                    assertNotNull(shadowOf(service.get()).lastForegroundNotification)
                    compose.onNodeWithTag("conference-leave").performClick()
                    // Bob sees the leave as his room dropping back to two members.
                    compose.waitUntil(30_000) { onIo { bob.runtime.syncIncoming() }; room.state.value.room?.members?.size == 2 }
                    awaitValue { shadowOf(application).nextStoppedService }
                    service.destroy()
                }
            }
        }
    }

    /**
     * Bob calls Amy and grows the call into a conference that invites the app; returns Bob's conference control. Both run
     * in this process without its one call platform session, so the test acknowledges their rosters as their media would.
     */
    private fun bobAndAmysConferenceInvites(app: RavenRuntime, bob: Peer, amy: Peer): ConferenceControlService {
        onIo {
            bob.runtime.chatRepository.ensureDirectConversation("direct:r4c_amy_join", "r4c_amy_join", "Amy")
            amy.runtime.chatRepository.ensureDirectConversation("direct:r4c_bob_join", "r4c_bob_join", "Bob")
        }
        // The cast throws ClassCastException if starting the call returns anything but Started;
        // its state's callId is what Amy accepts.
        val call = onIo { bob.engine.startOutgoing("r4c_amy_join", CallMediaMode.AUDIO) } as OutgoingCallStartResult.Started
        // Amy pulls incoming calls on each poll until her engine is ringing.
        compose.waitUntil(30_000) { onIo { amy.runtime.syncIncomingCalls(); amy.engine.currentState().phase == CallPhase.INCOMING_RINGING } }
        onIo { amy.engine.acceptIncoming(checkNotNull(call.state.callId)) }
        compose.waitUntil(30_000) {
            // The wait ends only when both engines report ACTIVE, with both sides syncing on each
            // poll.
            onIo { bob.runtime.syncIncomingCalls(); amy.runtime.syncIncomingCalls(); listOf(bob, amy).all { it.engine.currentState().phase == CallPhase.ACTIVE } }
        }
        onIo { bob.runtime.inviteConference("r4c_olena_join") }
        // Destructuring takes Bob's conference service as host and Amy's as adopter; checkNotNull
        // fails at once if either call runtime owner has no conference.
        val (host, adopter) = listOf(bob, amy).map { checkNotNull(it.runtime.callRuntimeOwner?.conference).service }
        // Bob acknowledges roster 0 before Amy is asked to adopt; Amy acknowledges the same roster
        // after she accepts.
        onIo { host.acknowledgeRoster(0) }
        // singleOrNull keeps the wait going until Amy holds exactly one invitation, the adoption.
        val adoption = awaitValue { onIo { amy.runtime.syncIncoming() }; adopter.state.value.invitations.singleOrNull() }
        onIo { amy.runtime.acceptConference(adoption.invitationId); adopter.acknowledgeRoster(0) }
        // The helper returns only once the app holds a JOIN invitation, so the caller can count on
        // it being in place.
        compose.waitUntil(30_000) {
            onIo { bob.runtime.syncIncoming(); app.syncIncoming() }
            app.conferenceState?.value?.invitations?.any { it.kind == ConferenceInviteKind.JOIN } == true
        }
        return host
    }

    /** The device's part of a call: a rear camera beside the host's front one, and an earpiece and a loudspeaker for call audio. */
    private fun callDevice() {
        // The new camera gets id 0, the FULL hardware level and LENS_FACING_BACK, which makes it
        // the rear camera that the video test switches to.
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(camera).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        shadowOf(application.getSystemService(CameraManager::class.java)).addCamera("0", camera)
        // One device is built for each type and given the sink role, so both the earpiece and the
        // speaker can become the communication device that the controls test reads.
        shadowOf(application.getSystemService(AudioManager::class.java)).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).map { type ->
                AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
                    // Robolectric's builder gives a device no role; call audio goes to outputs (sinks) only.
                    ReflectionHelpers.setField(it.port, "mRole", AudioPort.ROLE_SINK)
                }
            },
        )
    }

    /** Taps [tag] until [shows] holds: a tap before the call screen holds the call's media handles, or while its control is disabled, does nothing. */
    private fun tapUntil(tag: String, shows: SemanticsMatcher) {
        compose.await(hasTestTag(tag))
        // Each poll first looks for the target state and taps only when it is absent, so the
        // control gets no further tap once the state shows.
        compose.waitUntil(30_000) {
            compose.onAllNodes(shows).fetchSemanticsNodes().isNotEmpty().also { if (!it) compose.onNodeWithTag(tag).performClick() }
        }
    }

    /** Answers Bob's ring on the incoming-call screen; returns the call's service once both sides are active. */
    private fun answer(bob: Peer): ServiceController<RavenCallService> {
        compose.await(hasText("Accept"))
        compose.onNodeWithText("Accept").performClick()
        // The service is built before Bob is waited on, so the start request that Accept triggers
        // is taken as soon as it is recorded.
        return platformService().also { bob.awaitBoth { it.phase == CallPhase.ACTIVE } }
    }

    /** Waits until the call has ended on both sides and its service has stopped, then destroys the service. */
    private fun ended(bob: Peer, service: ServiceController<RavenCallService>) {
        bob.awaitBoth { it.phase == CallPhase.TERMINATED }
        // nextStoppedService gives null until the app stops a service, so it is polled; destroy
        // then runs the service's teardown through the controller.
        awaitValue { shadowOf(application).nextStoppedService }
        service.destroy()
    }

    /** Starts the call's foreground service as the platform would, once the app asks for it. */
    private fun platformService(): ServiceController<RavenCallService> {
        // nextStartedService takes the oldest recorded start; the assertion fails if that start
        // names any class other than RavenCallService.
        val started = awaitValue { shadowOf(application).nextStartedService }
        assertEquals(RavenCallService::class.java.name, started.component?.className)
        // The recorded intent goes to the controller, which creates the service and delivers one
        // start command with flags 0 and startId 1.
        return Robolectric.buildService(RavenCallService::class.java, started).create().startCommand(0, 1)
    }

    /**
     * Calls read until it returns non-null and returns that value, calling pace() after each miss;
     * after 30,000 ms of wall-clock time it throws IllegalStateException, and time spent in read
     * and pace counts toward that limit.
     */
    private fun <T : Any> awaitValue(read: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        // The elvis applies to the whole safe call, so pace() runs only when read() gives null; a
        // non-null value returns from the function inside let.
        while (System.currentTimeMillis() < deadline) read()?.let { return it } ?: pace()
        error("nothing came")
    }
}
