package com.taltavex.feature.splash

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SplashScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun showsTheMarkTitleAndOpeningNotice() {
        compose.setContent { SplashScreen() }
        // The progress bar never ends, so the clock must not wait for the screen to go idle.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("RAVEN").assertExists()
        compose.onNodeWithText("Your space for conversation").assertExists()
        compose.onNodeWithText("Opening RAVEN").assertExists()
    }
}
