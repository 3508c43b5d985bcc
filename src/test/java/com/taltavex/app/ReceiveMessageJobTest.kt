package com.taltavex.app

import android.app.NotificationManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A text sealed by another account reaches the app through its sync, is notified, and the notification opens the chat. */
@RunWith(RobolectricTestRunner::class)
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class ReceiveMessageJobTest {
    @get:Rule(order = 0)
    val host = RavenHostRule()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    @Test
    fun textFromAnotherAccountIsNotifiedAndItsNotificationOpensTheChat() {
        val runtime = signedUp(application, "olena_recv")
        otherPerson("bob_recv", "Bob").use { bob -> bobSends(bob, "olena_recv", "Hi Olena") }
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
            compose.revealChat()
            compose.waitUntil(30_000) { compose.onAllNodes(hasText("Hi Olena")).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
