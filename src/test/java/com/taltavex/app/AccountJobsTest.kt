package com.taltavex.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account jobs, run from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @get:Rule(order = 0)
    val host = RavenHostRule()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    // Buttons below the fold are pressed through their click action.
    private fun press(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun interruptedRegistrationIsResumedAfterTheAppRestarts() {
        // An earlier start prepared Olena's registration and stopped before the server took it.
        application.ensureRuntime()
        val first = (awaitRuntime(application) as RavenRuntimeState.Ready).runtime
        first.pendingRegistration.prepare(BuildConfig.RAVEN_BACKEND_URL, "olena_resume", "Olena")
        // The app starts again: a new runtime on the same storage.
        runBlocking { application.replaceRuntimeIfCurrent(first, checkNotNull(application.createReplacementRuntime())) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.await(hasText("CREATE SECURE ID"))
            press("CREATE SECURE ID")
            compose.await(hasSetTextAction() and hasText("Display name"))
            compose.onNode(hasSetTextAction() and hasText("Display name")).performTextInput("Olena")
            // A blank username keeps Continue off.
            compose.onNodeWithText("CONTINUE").assertIsNotEnabled()
            compose.onNode(hasSetTextAction() and hasText("Username")).performTextInput("olena_again")
            press("CONTINUE")
            // Another username conflicts with the prepared attempt, which the user resumes.
            compose.await(hasText("RESUME PREVIOUS ATTEMPT"))
            press("RESUME PREVIOUS ATTEMPT")
            compose.await(hasTestTag("home-section-chats"))
        }
        val ready = application.runtimeStates.value as RavenRuntimeState.Ready
        assertEquals("olena_resume", ready.runtime.validatedProfileAccountId)
    }
}
