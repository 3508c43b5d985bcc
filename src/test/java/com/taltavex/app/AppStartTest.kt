package com.taltavex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taltavex.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The program's start: RavenApplication and MainActivity as the host creates them. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0)
    val keystore = object : ExternalResource() {
        override fun before() = AndroidKeyStoreStandIn.install()
    }

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun appStartsToItsFirstScreenWithTheRuntimeReady() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Without a saved identity the splash leaves for the welcome screen.
            compose.waitUntil(30_000) {
                compose.onAllNodesWithText("Private by design.").fetchSemanticsNodes().isNotEmpty()
            }
            val application = ApplicationProvider.getApplicationContext<RavenApplication>()
            assertTrue("${application.runtimeStates.value}", application.runtimeStates.value is RavenRuntimeState.Ready)
        }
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
