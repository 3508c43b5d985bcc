package com.taltavex.app

import android.Manifest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltavex.core.messaging.SecureAttachment
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer

/** The voice-note job: recorded in MainActivity's chat, played by the other person's app. */
@RunWith(RobolectricTestRunner::class)
class VoiceNoteJobsTest {
    @get:Rule(order = 0)
    val host = RavenHostRule()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    private fun tap(tag: String) {
        compose.await(hasTestTag(tag) and isEnabled())
        compose.onNodeWithTag(tag).performClick()
    }

    @Test
    fun voiceNoteRecordedInTheChatIsHeardByTheOtherPersonAndTheirsPlaysInTheChat(): Unit = bobsApp("voice_bob").use { bob ->
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val microphone = Microphone()
        ShadowAudioRecord.setSourceProvider { microphone }
        // The media player's shadow plays any source as a two-second clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
        val runtime = signedUp(application, "voice_olena")
        runBlocking { runtime.chatRepository.ensureDirectConversation("chat-voice-bob", "voice_bob", "Bob") }
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("home-chat-chat-voice-bob")
            compose.revealChat()
            // A blank draft turns the send button into the recorder.
            tap("voice-record")
            compose.await(hasTestTag("voice-stop"))
            compose.waitUntil(30_000) { microphone.bytesRead.get() >= Microphone.BYTES_PER_SECOND }
            tap("voice-stop")
            tap("voice-send")
            compose.await(hasText("· Sent", substring = true))
            // Bob's app pulls the note. Robolectric's MediaCodec passes each 512-byte read through as one frame,
            // so the note's ADTS frames carry the tone.
            val (chat, note) = runBlocking {
                bob.syncIncoming()
                val chat = bob.chatRepository.conversations.value.single { it.peerAccountId == "voice_olena" }.conversationId
                chat to checkNotNull(SecureAttachment.parse(bob.chatRepository.observeConversation(chat).value.messages.last().text))
            }
            val attachments = checkNotNull(bob.attachments)
            runBlocking { attachments.download(note) {} }
            val stream = attachments.openReader(note).use { reader ->
                ByteArray(reader.size.toInt()).also { var at = 0; while (at < it.size) at += reader.readAt(at.toLong(), it, at, it.size - at) }
            }
            assertArrayEquals(microphone.captured(), stream.toList().chunked(7 + 512).flatMap { it.drop(7) }.toByteArray())
            // He answers with a voice note; the app's chat shows it in its voice bubble, opens and plays it.
            runBlocking { attachments.send(chat, attachments.prepare(stream.inputStream(), "audio/aac")) {} }
            compose.waitUntil(30_000) {
                appSyncs(runtime)
                compose.onAllNodesWithText("Open").fetchSemanticsNodes().size == 2
            }
            compose.onAllNodesWithText("Open").onLast().performClick()
            tap("voice-play")
            compose.await(hasContentDescription("Pause"))
        }
    }
}

/** The microphone as AudioRecord reads it: a 440 Hz tone, 16 kHz mono 16-bit, delivered at its real pace. */
private class Microphone : ShadowAudioRecord.AudioRecordSource {
    val bytesRead = AtomicInteger()

    /** All the samples read so far, as AudioRecord delivered them. */
    fun captured() = ByteArray(bytesRead.get()).also { tone(it, 0, it.size / 2, 0) }

    private fun tone(into: ByteArray, offset: Int, samples: Int, first: Int) {
        for (i in 0 until samples) {
            val value = (8_000 * sin(2 * PI * 440 * (first + i) / 16_000)).toInt()
            into[offset + 2 * i] = value.toByte()
            into[offset + 2 * i + 1] = (value shr 8).toByte()
        }
    }

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val samples = sizeInBytes / 2
        tone(audioData, offsetInBytes, samples, bytesRead.get() / 2)
        // A blocking read returns once the samples have been captured.
        Thread.sleep(samples * 1_000L / 16_000)
        bytesRead.addAndGet(samples * 2)
        return samples * 2
    }

    companion object {
        const val BYTES_PER_SECOND = 32_000
    }
}
