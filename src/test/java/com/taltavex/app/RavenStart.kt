package com.taltavex.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.taltavex.stubs.backend.BackendStandIn
import com.taltavex.stubs.keystore.AndroidKeyStoreStandIn
import java.io.File
import java.time.Duration
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the host's part only. It starts the backend stand-in, registers the
 * AndroidKeyStore stand-in, launches RavenApplication and MainActivity through Robolectric's activity
 * controller, lets the main looper run until the runtime has loaded and the first screen is up, prints
 * the screen's text and saves a screenshot to target/raven-start.png.
 *
 * Run as root, or inside `unshare -n` (port 443):
 * `mvn -B -o test-compile surefire:test@default-test -Dtest=RavenStart`, whose argLine applies the
 * backend setting (hosts file and trust store of target/backend-standin).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RavenStart {
    // Compose builds its semantics (the screen's text) only while a test rule or accessibility asks for them.
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        BackendStandIn.startOnce()
        AndroidKeyStoreStandIn.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val state = awaitRuntime(activity.application as RavenApplication)
        // The splash leaves after its delay once the runtime has loaded.
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitForIdle()
        println("RAVEN runtime: $state")
        println("RAVEN screen:")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            .forEach { println("  $it") }
        val screenshot = File("target/raven-start.png")
        saveScreenshot(activity, screenshot)
        println("RAVEN screenshot: ${screenshot.absolutePath}")
    }
}

/**
 * Before each app test: the backend stand-in running, an empty keystore stand-in registered, a front camera
 * with frames that the user let the app use, and full-screen calls allowed, as Android allows a calling app.
 */
class RavenHostRule : ExternalResource() {
    public override fun before() {
        BackendStandIn.startOnce()
        AndroidKeyStoreStandIn.install()
        val application = ApplicationProvider.getApplicationContext<Application>()
        addFrontCamera(application)
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.USE_FULL_SCREEN_INTENT)
    }
}

/** Waits, at most 30 s, until a node matches. */
internal fun ComposeTestRule.await(matcher: SemanticsMatcher) =
    waitUntil(30_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/**
 * Uncovers the open chat through the camera shield's Reveal, once the front camera's frames have been
 * clean for the shield's clean period (the main looper's clock run on with real time).
 */
internal fun ComposeTestRule.revealChat() {
    waitUntil(30_000) { pace(); onAllNodes(hasTestTag("camera-shield-reveal") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag("camera-shield-reveal").performClick()
    await(hasTestTag("chat-composer"))
}

/** From Home, opens the Security Center and scrolls its list to [scrollTo]. */
internal fun ComposeTestRule.openSecurityCenter(scrollTo: SemanticsMatcher) {
    await(hasTestTag("home-security-center"))
    onNodeWithTag("home-security-center").performClick()
    await(hasTestTag("security-center-list"))
    onNodeWithTag("security-center-list").performScrollToNode(scrollTo)
}

/** Runs the main looper until the application's runtime has left Loading, for at most [timeout]. */
internal fun awaitRuntime(
    application: RavenApplication,
    timeout: Duration = Duration.ofSeconds(60),
): RavenRuntimeState {
    val deadline = System.nanoTime() + timeout.toNanos()
    // The runtime is built on Dispatchers.IO and published on the main looper.
    while (application.runtimeStates.value is RavenRuntimeState.Loading && System.nanoTime() < deadline) {
        stepMainLooper()
    }
    return application.runtimeStates.value
}

/**
 * The account the activation screen registers, made before the app is opened the way activation makes
 * it: registered through the runtime, then a runtime built on the new session put in its place.
 */
internal fun signedUp(application: RavenApplication, username: String): RavenRuntime {
    application.ensureRuntime()
    val runtime = (awaitRuntime(application) as RavenRuntimeState.Ready).runtime
    runBlocking {
        assertNull(runtime.registerAccount(username, "Olena"))
        application.replaceRuntimeIfCurrent(runtime, checkNotNull(application.createReplacementRuntime()))
    }
    return (application.runtimeStates.value as RavenRuntimeState.Ready).runtime
}

private fun stepMainLooper() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    Thread.sleep(16)
}

/** Runs [block] off the main thread (the app's work hops to main) while the main looper runs on with real time. */
@OptIn(DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
internal fun <T> onIo(block: suspend () -> T): T {
    val work = GlobalScope.async(Dispatchers.IO) { block() }
    val deadline = System.currentTimeMillis() + 30_000
    while (!work.isCompleted && System.currentTimeMillis() < deadline) pace()
    return work.getCompleted()
}

private var paced = System.nanoTime()

/** Runs the main looper's clock on with real time, so the app's timeouts on main last as long as they say. */
internal fun pace() {
    Thread.sleep(5)
    val now = System.nanoTime()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos((now - paced).coerceIn(0, 50_000_000)))
    paced = now
}

internal fun saveScreenshot(activity: Activity, file: File) {
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
