package com.taltavex.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.taltavex.stubs.backend.BackendStandIn
import com.taltavex.stubs.keystore.AndroidKeyStoreStandIn
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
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
 * `mvn -B -o test -Dtest=RavenStart -Dsurefire.failIfNoSpecifiedTests=false`, whose argLine applies the
 * backend setting (hosts file and trust store of target/backend-standin); or through [main].
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RavenStart {
    @Test
    fun start() {
        BackendStandIn.startOnce()
        AndroidKeyStoreStandIn.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val state = awaitRuntime(activity.application as RavenApplication)
        // The splash leaves after its delay once the runtime has loaded.
        runMainLooper(Duration.ofSeconds(3))
        println("RAVEN runtime: $state")
        println("RAVEN screen:")
        screenText(activity).forEach { println("  $it") }
        val screenshot = File("target/raven-start.png")
        saveScreenshot(activity, screenshot)
        println("RAVEN screenshot: ${screenshot.absolutePath}")
    }

    companion object {
        /**
         * `mvn -B -o test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.taltavex.app.RavenStart`
         * (as root, or inside `unshare -n`). The backend setting is applied here as the tests' argLine does.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = File("target/backend-standin")
            System.setProperty("jdk.net.hosts.file", File(backend, "hosts").absolutePath)
            System.setProperty("javax.net.ssl.trustStore", File(backend, "truststore.p12").absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "raven-standin")
            System.setProperty("raven.backend.keystore", File(backend, "backend.p12").absolutePath)
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(RavenStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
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
 * Runs the main looper for [duration] of real time: work resumed from other threads or timers (the
 * runtime's IO, coroutine delays) reaches the looper while it runs.
 */
internal fun runMainLooper(duration: Duration) {
    val deadline = System.nanoTime() + duration.toNanos()
    while (System.nanoTime() < deadline) stepMainLooper()
}

private fun stepMainLooper() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    Thread.sleep(16)
}

/** The text of every Compose node on the activity's window, in tree order. */
internal fun screenText(activity: Activity): List<String> {
    val lines = mutableListOf<String>()
    fun collect(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += it.text }
        node.children.forEach(::collect)
    }
    fun visit(view: View) {
        if (view is ViewRootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is ViewGroup) (0 until view.childCount).forEach { visit(view.getChildAt(it)) }
    }
    visit(activity.window.decorView)
    return lines
}

internal fun saveScreenshot(activity: Activity, file: File) {
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
