package com.taltavex.app

import android.app.NotificationManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltavex.core.database.AndroidDatabaseKeyProtector
import com.taltavex.core.database.DatabaseKeyManager
import com.taltavex.core.database.NoBackupWrappedDatabaseKeyStorage
import com.taltavex.core.database.SqlCipherDatabaseFactory
import com.taltavex.core.messaging.CallerSerializedMessagingProtocol
import com.taltavex.core.messaging.OutgoingMessageResult
import com.taltavex.core.messaging.SecureOutgoingMessageCoordinator
import com.taltavex.core.messaging.createSqlCipherChatRepository
import com.taltavex.core.messaging.createVerificationGatedSessionResolver
import com.taltavex.core.network.AuthenticatedBackendTransport
import com.taltavex.core.network.AuthenticatedRavenBackendApi
import com.taltavex.core.network.AuthenticatedRavenPreKeyPublisher
import com.taltavex.core.network.BackendEndpoint
import com.taltavex.core.network.CancellableHttpsBackendEngine
import com.taltavex.core.network.DefaultE2eeDeviceDirectoryRepository
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.PublicEnrollmentApi
import com.taltavex.core.network.PublicRegistrationAttempt
import com.taltavex.core.network.SecureMessageDeliveryEngine
import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.PersistentPreKeyBundleManager
import com.taltavex.core.protocol.SqlCipherProtocolStateBackend
import com.taltavex.core.protocol.TransactionalE2eeOutbox
import com.taltavex.stubs.backend.BackendStandIn
import com.taltavex.stubs.keystore.AndroidKeyStoreStandIn
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 10: a text sealed by another account reaches the app through its sync, is notified, and the notification opens the chat. */
@RunWith(RobolectricTestRunner::class)
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class ReceiveMessageJobTest {
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            BackendStandIn.startOnce()
            AndroidKeyStoreStandIn.install()
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    /** Bob's own device: registered on the stand-in, with its own encrypted store, sealing a text for [recipient] and posting it. */
    private fun bobSends(recipient: String, text: String) = runBlocking {
        val url = BackendEndpoint.https(BuildConfig.RAVEN_BACKEND_URL).baseUrl
        val attempt = PublicRegistrationAttempt.restore(url, "bob_recv", "Bob", ByteArray(32).also(SecureRandom()::nextBytes))
        val session = (PublicEnrollmentApi(url).register(attempt) as NetworkResult.Success).value
        val transport = AuthenticatedBackendTransport(session.endpoint, session.credentialProvider(), CancellableHttpsBackendEngine())
        val keys = DatabaseKeyManager(AndroidDatabaseKeyProtector(application), NoBackupWrappedDatabaseKeyStorage(application))
        val database = SqlCipherDatabaseFactory(application, keys, "bob-recv.db").open()
        val backend = SqlCipherProtocolStateBackend(database)
        check(AuthenticatedRavenPreKeyPublisher(transport).publish(PersistentPreKeyBundleManager(backend).generate(session.deviceId)) is NetworkResult.Success)
        val address = MessagingDeviceAddress(MessagingAccountId(session.accountId), session.deviceId)
        val api = AuthenticatedRavenBackendApi(transport)
        val repository = createSqlCipherChatRepository(database, session.accountId).apply { initialize() }
        repository.ensureDirectConversation("direct:$recipient", recipient, "Olena")
        val outbox = TransactionalE2eeOutbox.create(backend, address)
        val resolver = createVerificationGatedSessionResolver(
            database, backend, repository, DefaultE2eeDeviceDirectoryRepository(api), outbox, address, CallerSerializedMessagingProtocol,
        )
        val outgoing = SecureOutgoingMessageCoordinator(repository, resolver, outbox, SecureMessageDeliveryEngine(outbox.queue(), api))
        val id = UUID.randomUUID().toString()
        outgoing.enqueueText(id, "direct:$recipient", text)
        assertTrue(outgoing.retryMessage(id) is OutgoingMessageResult.ServerAccepted)
    }

    @Test
    fun textFromAnotherAccountIsNotifiedAndItsNotificationOpensTheChat() {
        val runtime = signedUp(application, "olena_recv")
        bobSends("olena_recv", "Hi Olena")
        // The app's own sync entry, as the push worker calls it.
        // syncFromPush hops to the main thread, so it runs off it while the test idles the main looper.
        val synced = kotlinx.coroutines.GlobalScope.async(kotlinx.coroutines.Dispatchers.IO) { application.syncFromPush(runtime) }
        val deadline = System.currentTimeMillis() + 30_000
        while (!synced.isCompleted && System.currentTimeMillis() < deadline) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        assertTrue(synced.getCompleted())
        val posted = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("raven-secure-messages", posted.channelId)
        val opened = shadowOf(posted.contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(opened).use {
            compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("chat-composer")).fetchSemanticsNodes().isNotEmpty() }
            compose.waitUntil(30_000) { compose.onAllNodes(hasText("Hi Olena")).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
