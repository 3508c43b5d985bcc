/*
 * Runs two AndroidWebRtcCallController instances against each other under Robolectric. Each Device
 * collects the ICE candidates, transport events and video decryption states that its controller
 * reports, in thread-safe lists. connect() carries the offer and answer across, swaps the
 * candidates, then polls until both sides report Connected. The key test registers a front camera
 * and connects with video. It exchanges the media key advertisements through
 * SelectedDeviceMediaKeyRuntime, then checks that both installers received the same key, by
 * SHA-256 digest, and that end-to-end activation and video decryption succeed on each side.
 */
package com.taltavex.core.calls

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.test.core.app.ApplicationProvider
import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.SerializedSignalPreKeyBundle
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.FrameCryptor

/**
 * Two devices' WebRTC controllers wired to each other: the offer and answer travel between them,
 * the ICE candidates too, and the media key each side derives is installed in its frame cryptors.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WebRtcCallMediaTest {
    /**
     * The Robolectric application context, used for the controllers and for the shadowed camera
     * service.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val callId = CallId(UUID.randomUUID().toString())
    /**
     * Caller and callee are separate accounts, each on device 1.
     */
    private val caller = Device(MessagingDeviceAddress(MessagingAccountId("alice"), 1))
    private val callee = Device(MessagingDeviceAddress(MessagingAccountId("bob"), 1))

    @Test
    fun outgoingOfferIsAnsweredAndBothSidesConnect() = runBlocking {
        connect(CallMediaMode.AUDIO)

        // distinct() allows Connected to be reported more than once, but still requires that no
        // other event arrives.
        assertEquals(listOf(WebRtcCallTransportEvent.Connected), caller.events.distinct())
        assertEquals(listOf(WebRtcCallTransportEvent.Connected), callee.events.distinct())
        // A single completed offer and answer leaves each side at transport session generation 1.
        assertEquals(1L, caller.controller.currentTransportSessionGeneration(callId))
        assertEquals(1L, callee.controller.currentTransportSessionGeneration(callId))
    }

    @Test
    fun agreedMediaKeyIsInstalledInBothSidesFrameCryptors() = runBlocking {
        // A front camera is registered with the shadow camera service before connecting in
        // AUDIO_VIDEO mode.
        addFrontCamera()
        connect(CallMediaMode.AUDIO_VIDEO)
        // The caller's runtime is outgoing to the callee alone, and the callee's is incoming from
        // the caller. Both install keys through their Device's recording installer.
        val callerKeys = SelectedDeviceMediaKeyRuntime.outgoing(
            callId, caller.address, listOf(callee.address), caller.installer,
        )
        val calleeKeys = SelectedDeviceMediaKeyRuntime.incoming(
            callId, callee.address, caller.address, callee.installer,
        )
        // Both end-to-end controllers are prepared for their peer before any key is applied.
        caller.prepare(callee)
        callee.prepare(caller)

        // The public keys cross over: the callee applies the caller's advertisement, and the
        // caller applies the callee's.
        val offered = checkNotNull(callerKeys.localAdvertisement())
        val answered = checkNotNull(calleeKeys.localAdvertisement())
        assertEquals(
            CallMediaKeyRuntimeResult.Applied,
            calleeKeys.onRemoteMediaKey(caller.address, callId, offered.publicKeyBytes()),
        )
        assertEquals(
            CallMediaKeyRuntimeResult.Applied,
            callerKeys.onRemoteMediaKey(callee.address, callId, answered.publicKeyBytes()),
        )
        // Only once the caller selects the callee's device is its key reported as installed.
        assertEquals(
            SelectedMediaKeyDeviceResult.Selected(keyInstalled = true),
            callerKeys.selectRemoteDevice(callee.address),
        )
        assertTrue(calleeKeys.isKeyInstalled())

        // Equal digests show that both sides installed the same key, without the raw key bytes
        // leaving withKey.
        assertArrayEquals(caller.installedKeyDigest, callee.installedKeyDigest)
        // Activation is called only after connect() has seen Connected on both sides, as its name
        // requires.
        assertEquals(MediaE2eeActivationResult.Ready, caller.e2ee.activateAfterTransportConnected(callId))
        assertEquals(MediaE2eeActivationResult.Ready, callee.e2ee.activateAfterTransportConnected(callId))
        // Each side's video decryptor observer must have reported exactly one state, OK.
        assertEquals(listOf(FrameCryptor.FrameCryptionState.OK), caller.videoDecryption)
        assertEquals(listOf(FrameCryptor.FrameCryptionState.OK), callee.videoDecryption)
    }

    /**
     * The steps run in this order: offer with a TURN lease, remote offer applied, answer created
     * and applied, candidates sent both ways, then a wait for Connected on both sides.
     */
    private suspend fun connect(mode: CallMediaMode) {
        val offer = caller.controller.createOutgoingOffer(callId, mode, caller.lease())
        // The cast makes the rest of the function use the Ready offer, and it throws if creation
        // returned anything else.
        offer as WebRtcOutgoingOfferResult.Ready
        assertEquals(
            IncomingWebRtcOfferResult.Applied,
            callee.controller.applyRemoteOffer(callId, mode, offer.sessionDescription, callee.lease()),
        )
        val answer = callee.controller.createIncomingAnswer(callId) as WebRtcIncomingAnswerResult.Ready
        assertEquals(
            WebRtcRemoteAnswerResult.Applied,
            caller.controller.applyRemoteAnswer(callId, answer.sessionDescription),
        )
        // Candidates are collected by the local ICE sink during the offer and answer exchange, so
        // they are only sent once both descriptions are set.
        caller.sendCandidatesTo(callee)
        callee.sendCandidatesTo(caller)
        // The loop polls every 10 ms. If both sides have not seen Connected within 5 000 ms,
        // withTimeout throws and the test fails.
        withTimeout(5_000) {
            while (WebRtcCallTransportEvent.Connected !in caller.events ||
                WebRtcCallTransportEvent.Connected !in callee.events
            ) {
                delay(10)
            }
        }
    }

    /**
     * Registers a camera with id "0" that faces front and reports full hardware support with the
     * shadowed CameraManager.
     */
    private fun addFrontCamera() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(characteristics).set(
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
        )
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    private inner class Device(val address: MessagingDeviceAddress) {
        /**
         * These lists are thread-safe because the callbacks append to them while the test reads
         * them, for example in connect()'s polling loop.
         */
        val candidates = CopyOnWriteArrayList<CallSignalBody.IceCandidate>()
        val events = CopyOnWriteArrayList<WebRtcCallTransportEvent>()
        val videoDecryption = CopyOnWriteArrayList<FrameCryptor.FrameCryptionState>()
        val controller = AndroidWebRtcCallController(
            context,
            localIceSink = { _, candidate -> candidates += candidate },
            transportEventSink = { _, event -> events += event },
        ).also { controller ->
            controller.videoDecryptorObserverForTest =
                FrameCryptor.Observer { _, state -> videoDecryption += state }
        }
        val e2ee = FrameCryptorMediaE2eeController(AndroidM150FrameCryptorBackendFactory(controller))
        /**
         * This stays null until the installer runs, and it is compared across both Devices.
         */
        var installedKeyDigest: ByteArray? = null
        val installer = object : CallMediaKeyInstaller {
            override suspend fun installMediaKey(callId: CallId, key: CallMediaKey): MediaE2eeKeyInstallResult {
                // The hash is taken inside withKey, so only the digest is kept outside the key's
                // scope.
                installedKeyDigest = key.withKey { MessageDigest.getInstance("SHA-256").digest(it) }
                return e2ee.installMediaKey(callId, key)
            }
        }

        /**
         * Builds a TURN lease for this call and device that is valid for 600 000 ms, or ten
         * minutes. Its 16-byte password holds the values 0 through 15.
         */
        fun lease(): TurnCredentialLease {
            val now = System.currentTimeMillis()
            return TurnCredentialLease.create(
                callId = callId.value,
                localAccountId = address.accountId.value,
                localDeviceId = address.deviceId,
                urls = listOf("turn:turn.example:3478?transport=udp"),
                username = "user-${address.accountId.value}",
                password = ByteArray(16) { it.toByte() },
                issuedAtEpochMillis = now,
                expiresAtEpochMillis = now + 600_000,
            )
        }

        /**
         * Prepares the end-to-end controller for one peer device. It uses a bundle made of short
         * fixed byte arrays with no one-time prekey, marks the peer VERIFIED_EXACT, and requires
         * Ready.
         */
        suspend fun prepare(peer: Device) {
            val bundle = SerializedSignalPreKeyBundle(
                registrationId = 7,
                deviceId = peer.address.deviceId,
                oneTimePreKeyId = null,
                oneTimePreKeyPublic = null,
                signedPreKeyId = 1,
                signedPreKeyPublic = byteArrayOf(5, 1),
                signedPreKeySignature = byteArrayOf(2),
                identityKey = byteArrayOf(5, 3),
                kyberPreKeyId = 1,
                kyberPreKeyPublic = byteArrayOf(4),
                kyberPreKeySignature = byteArrayOf(6),
            )
            assertEquals(
                MediaE2eePrepareResult.Ready,
                e2ee.prepare(
                    callId,
                    peer.address.accountId.value,
                    listOf(RecipientDeviceKeyBundle(peer.address, bundle)),
                    CallPeerTrustLevel.VERIFIED_EXACT,
                ),
            )
        }

        /**
         * Asserting first that candidates exist makes a failed gathering show up here rather than
         * as a timeout later.
         */
        suspend fun sendCandidatesTo(peer: Device) {
            assertTrue(candidates.isNotEmpty())
            candidates.forEach { candidate ->
                assertEquals(WebRtcRemoteIceResult.Applied, peer.controller.addRemoteIceCandidate(callId, candidate))
            }
        }
    }
}
