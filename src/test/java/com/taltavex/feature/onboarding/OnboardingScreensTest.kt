/*
 * Tests two onboarding screens: identity creation, which enables CONTINUE only with valid input
 * and submits a trimmed name and a normalised username, and activation, which shows the error
 * message from onActivate and retries it when asked.
 */
package com.taltavex.feature.onboarding

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OnboardingScreensTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun identityContinuesOnlyWithAValidNameAndNormalisedUsername() {
        val submitted = mutableListOf<Pair<String, String>>()
        // Both fields start empty, and the callback records each submission.
        compose.setContent { CreateIdentityScreen("", "") { name, username -> submitted += name to username } }

        // With both fields empty, the button is disabled.
        compose.onNodeWithText("CONTINUE").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Display name")).performTextInput("  Olena  ")
        // @Olena_K is submitted as olena_k: the @ is dropped and the text is lowercased.
        compose.onNode(hasSetTextAction() and hasText("Username")).performTextInput("@Olena_K")
        compose.onNodeWithText("CONTINUE").assertIsEnabled().performClick()
        assertEquals(listOf("Olena" to "olena_k"), submitted)
    }

    @Test
    fun failedActivationShowsItsMessageAndRetries() {
        // A non-null result is an error message to show and null is success; results are taken in
        // order.
        val results = ArrayDeque(listOf("Server unavailable", null))
        var activated = 0
        compose.setContent {
            ActivationScreen(onActivate = { results.removeFirst() }, onActivated = { activated++ })
        }
        // The first attempt runs without any click and fails.
        compose.onNodeWithText("Server unavailable").assertExists()
        compose.onNodeWithText("TRY AGAIN").performClick()
        compose.waitForIdle()
        // The retry takes the null result, so activation completes once.
        assertEquals(1, activated)
    }
}
