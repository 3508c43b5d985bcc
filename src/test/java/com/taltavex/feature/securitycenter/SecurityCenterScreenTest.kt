/*
 * Two tests drive SecurityCenterScreen and check only what reaches its host callbacks. The first
 * taps a language name and expects that language to be reported, then scrolls the list tagged
 * security-center-list to the privacy entry and expects one onPrivacy call. The second passes a
 * device notice with unreviewed devices 3 and 7 and the error code NETWORK_IO. It expects those
 * device ids to be named and Retry to call onDeviceNoticeRefresh once.
 */
package com.taltavex.feature.securitycenter

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.network.AccountDeviceNoticeState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SecurityCenterScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun languageChoiceAndPrivacyEntryReachTheHost() {
        val chosen = mutableListOf<RavenLanguage>()
        var privacyOpened = 0
        compose.setContent {
            SecurityCenterScreen(
                language = RavenLanguage.ENGLISH,
                onLanguageSelected = { chosen += it },
                onBack = {},
                onPrivacy = { privacyOpened++ },
            )
        }
        compose.onNodeWithText("Security Center").assertExists()
        // The option is found by its native-script label even though the screen language is
        // ENGLISH.
        compose.onNodeWithText("Українська").performClick()
        // The callback only records the choice and nothing feeds it back, so language stays
        // ENGLISH for the rest of this test.
        assertEquals(listOf(RavenLanguage.UKRAINIAN), chosen)

        // The privacy entry sits further down the list, so the test scrolls to its tag before
        // clicking it.
        compose.onNodeWithTag("security-center-list").performScrollToNode(hasTestTag("security-privacy"))
        compose.onNodeWithTag("security-privacy").performClick()
        assertEquals(1, privacyOpened)
    }

    @Test
    fun failedDeviceNoticeNamesTheNewDevicesAndRetries() {
        var refreshed = 0
        compose.setContent {
            SecurityCenterScreen(
                language = RavenLanguage.ENGLISH,
                onLanguageSelected = {},
                onBack = {},
                deviceNoticeState = AccountDeviceNoticeState(unreviewedDeviceIds = listOf(3, 7), errorCode = "NETWORK_IO"),
                onDeviceNoticeRefresh = { refreshed++ },
            )
        }
        compose.onNodeWithTag("security-center-list").performScrollToNode(hasTestTag("device-notice-devices"))
        compose.onNodeWithTag("device-notice-devices").assertExists()
        // The text is matched as a substring, so for ids 3 and 7 it only needs to contain "3, 7"
        // in that order, with a comma and a space, anywhere in a longer label.
        compose.onNodeWithText("3, 7", substring = true).assertExists()
        compose.onNodeWithTag("security-center-list").performScrollToNode(hasText("Retry"))
        // Retry is found by scrolling to its text first; one click must give exactly one refresh.
        compose.onNodeWithText("Retry").performClick()
        assertEquals(1, refreshed)
    }
}
