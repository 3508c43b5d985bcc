package com.taltavex.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltavex.core.messaging.LocalChatMessage
import com.taltavex.core.messaging.SecureAttachment
import com.taltavex.core.messaging.SecureAttachmentReader
import com.taltavex.stubs.backend.BackendStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Media jobs (photo, view-once photo, voice note), sent from MainActivity's chat and opened by another account. */
@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            RavenHostRule().before()
            // A phone counts its boots; disappearing and one-view content is timed against that count.
            Settings.Global.putInt(ApplicationProvider.getApplicationContext<Context>().contentResolver, Settings.Global.BOOT_COUNT, 1)
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    private fun tap(tag: String) {
        compose.await(hasTestTag(tag))
        compose.onNodeWithTag(tag).performClick()
    }

    /** Opens the chat with [conversationId] from the home screen. */
    private fun openChat(conversationId: String) {
        tap("home-chat-$conversationId")
        compose.revealChat()
    }

    /** Answers the picker the chat launched with [bytes] as a PNG photo, the way the system photo picker returns one. */
    private fun pickPhoto(scenario: ActivityScenario<MainActivity>, bytes: ByteArray) {
        val picked = File(application.cacheDir, "picked-${System.nanoTime()}.png").apply { writeBytes(bytes) }
        Robolectric.setupContentProvider(PickedMediaProvider::class.java, PickedMediaProvider.AUTHORITY)
        scenario.onActivity { activity ->
            val launched = checkNotNull(shadowOf(activity).peekNextStartedActivityForResult()).intent
            shadowOf(activity).receiveResult(launched, Activity.RESULT_OK, Intent().setData(PickedMediaProvider.uri(picked)))
        }
    }

    /** Bob's app syncs, then the app's own sync runs as its push worker calls it (off the main thread, which the test steps). */
    private fun exchange(bob: RavenRuntime, runtime: RavenRuntime) {
        runBlocking { bob.syncIncoming() }
        appSyncs(runtime)
    }

    /** The other person's app pulls its queue and returns the last message from [from]. */
    private fun RavenRuntime.lastMessageFrom(from: String): LocalChatMessage = runBlocking {
        syncIncoming()
        val conversation = chatRepository.conversations.value.single { it.peerAccountId == from }
        chatRepository.observeConversation(conversation.conversationId).value.messages.last()
    }

    @Test
    fun photoPickedInTheChatIsOpenedByTheOtherPerson() = otherPerson("bob_photo", "Bob").use { bob ->
        val runtime = signedUp(application, "olena_photo")
        runBlocking { runtime.chatRepository.ensureDirectConversation("chat-bob-photo", "bob_photo", "Bob") }
        val photo = ByteArray(3_000) { (it * 7).toByte() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openChat("chat-bob-photo")
            tap("chat-attach")
            tap("chat-attach-photo")
            pickPhoto(scenario, photo)
            tap("media-send")
            compose.await(hasText("Photo", substring = true) and hasText("· Sent", substring = true))
        }
        val attachment = checkNotNull(SecureAttachment.parse(bob.lastMessageFrom("olena_photo").text))
        val service = checkNotNull(bob.attachments)
        runBlocking { service.download(attachment) {} }
        assertArrayEquals(photo, service.openReader(attachment).use { it.readAll() })
    }

    @Test
    fun photoSentInAGroupChatIsOpenedByAnotherMember() = startedOtherPerson("bob_gphoto", "Bob").use { bob ->
        val runtime = signedUp(application, "olena_gphoto")
        runBlocking {
            runtime.chatRepository.ensureDirectConversation("chat-bob-gphoto", "bob_gphoto", "Bob")
            bob.chatRepository.ensureDirectConversation("direct:olena_gphoto", "olena_gphoto", "Olena")
        }
        // The group as the app's Home makes it: created, Bob invited, and his acceptance exchanged.
        val group = onIo { runtime.createGroup("Trip").also { runtime.inviteGroupMember(it, "bob_gphoto") } }
        val bobs = { checkNotNull(bob.groupChatState).value }
        compose.waitUntil(60_000) { exchange(bob, runtime); bobs().invitations.isNotEmpty() }
        runBlocking { bob.acceptGroupInvitation(bobs().invitations.single().invitationId) }
        compose.waitUntil(60_000) { exchange(bob, runtime); checkNotNull(runtime.groupChatState).value.groups.single().members.size == 2 }
        val photo = ByteArray(2_500) { (it * 5).toByte() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openChat(group)
            tap("chat-attach")
            tap("chat-attach-photo")
            pickPhoto(scenario, photo)
            tap("media-send")
            compose.await(hasText("Photo", substring = true) and hasText("· Sent", substring = true))
        }
        compose.waitUntil(60_000) { runBlocking { bob.syncIncoming() }; bob.chatRepository.observeConversation(group).value.messages.isNotEmpty() }
        val attachment = checkNotNull(SecureAttachment.parse(bob.chatRepository.observeConversation(group).value.messages.last().text))
        val service = checkNotNull(bob.attachments)
        runBlocking { service.download(attachment) {} }
        assertArrayEquals(photo, service.openReader(attachment).use { it.readAll() })
    }

    @Test
    fun viewOncePhotoOpensOnceForTheOtherPerson() = startedOtherPerson("bob_once", "Bob").use { bob ->
        // One-view media goes only to devices that announced the content policy, as Bob's app does once started.
        compose.waitUntil(30_000) { checkNotNull(BackendStandIn.startOnce()).state.account("bob_once").devices.values.all { it.contentCapable } }
        val runtime = signedUp(application, "olena_once")
        runBlocking { runtime.chatRepository.ensureDirectConversation("chat-bob-once", "bob_once", "Bob") }
        val photo = ByteArray(2_000) { (it * 3).toByte() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openChat("chat-bob-once")
            tap("chat-attach")
            tap("chat-privacy-settings")
            tap("ephemeral-one-view-choice")
            tap("chat-privacy-close")
            tap("chat-attach")
            tap("chat-attach-photo")
            pickPhoto(scenario, photo)
            tap("media-send")
            // The grant waits for Bob's device to acknowledge the capability probe: each app pulls its queue, as on a push.
            compose.waitUntil(60_000) {
                exchange(bob, runtime)
                compose.onAllNodes(hasText("· Sent", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
        }
        val id = bob.lastMessageFrom("olena_once").id
        val media = checkNotNull(bob.ephemeralMedia)
        val lease = checkNotNull(runBlocking { media.open(id) })
        assertArrayEquals(photo, lease.openReader().use { it.readAll() })
        lease.close()
        assertNull(runBlocking { media.open(id) })
    }
}

/** [otherPerson] with its services started the way the app starts its runtime (sync lanes, content policy, groups). */
internal fun startedOtherPerson(username: String, displayName: String): RavenRuntime =
    otherPerson(username, displayName).also { runBlocking { it.activateServices() } }

private fun SecureAttachmentReader.readAll(): ByteArray {
    val out = ByteArray(size.toInt())
    var at = 0
    while (at < out.size) at += readAt(at.toLong(), out, at, out.size - at).also { check(it > 0) }
    return out
}

/** The picked file's provider, standing for the photo picker's: a content uri with the file's type and bytes. */
class PickedMediaProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = if (uri.lastPathSegment!!.endsWith(".png")) "image/png" else "audio/aac"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.taltavex.test.picked"
        fun uri(file: File): Uri = Uri.parse("content://$AUTHORITY/${file.name}")
    }
}
