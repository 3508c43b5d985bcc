package com.taltavex.app

import androidx.test.core.app.ApplicationProvider
import com.taltavex.stubs.keystore.AndroidKeyStoreStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The program's start: RavenApplication and MainActivity as the host creates them. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before
    fun keystore() {
        AndroidKeyStoreStandIn.install()
    }

    @Test
    fun appStartsToItsFirstScreenWithTheRuntimeReady() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val state = awaitRuntime(activity.application as RavenApplication)
        runMainLooper(Duration.ofSeconds(3))

        assertTrue("$state", state is RavenRuntimeState.Ready)
        // Without a saved identity the splash leaves for the welcome screen, in whichever language.
        val welcome = setOf("Private by design.", "Приватність за задумом.", "Приватность по замыслу.")
        val text = screenText(activity)
        assertTrue("$text", text.any { it in welcome })
    }

    @Test
    fun runtimeWhoseDatabaseCannotOpenReachesFailedWithItsCode() {
        val application = ApplicationProvider.getApplicationContext<RavenApplication>()
        // A database file left without its key: no new key may be made over it, so it cannot open.
        application.getDatabasePath("raven-secure.db").apply { parentFile?.mkdirs() }.writeBytes(ByteArray(4096))

        application.ensureRuntime()

        assertEquals(RavenRuntimeState.Failed("RAVEN-RUNTIME-UNAVAILABLE"), awaitRuntime(application))
    }
}
