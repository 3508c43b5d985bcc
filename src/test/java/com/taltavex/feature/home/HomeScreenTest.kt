/*
 * Renders the home screen with one conversation and checks that its last message is listed and
 * that tapping its row reports the conversation id. Calls are disabled and the other callbacks do
 * nothing.
 */
package com.taltavex.feature.home

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.taltavex.core.messaging.ChatVerificationState
import com.taltavex.core.messaging.ConversationSummary
import com.taltavex.core.network.NetworkResult
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HomeScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun listsTheChatsAndOpensTheOneTapped() {
        // Set by onOpenChat, which is the only callback this test checks.
        var opened: String? = null
        compose.setContent {
            HomeScreen(
                conversations = listOf(
                    ConversationSummary("direct:bob", "bob", "Bob", ChatVerificationState.VERIFIED, "see you at noon", 1L, 2),
                ),
                callHistory = emptyList(),
                callsEnabled = false,
                searchPeople = { NetworkResult.Success(emptyList()) },
                onOpenChat = { opened = it },
                onOpenPerson = {},
                onVoiceCall = {},
                onVideoCall = {},
                onSecurityCenter = {},
            )
        }
        compose.onNodeWithText("see you at noon").assertExists()
        // Each row is tagged home-chat- followed by its conversation id.
        compose.onNodeWithTag("home-chat-direct:bob").performClick()
        assertEquals("direct:bob", opened)
    }
}
