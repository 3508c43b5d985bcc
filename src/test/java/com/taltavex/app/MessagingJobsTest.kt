package com.taltavex.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Messaging jobs, run from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessagingJobsTest {
    @get:Rule(order = 0)
    val host = RavenHostRule()

    // Effects resume on the test thread as in the app on main, so a navigation after IO work stays on main.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val application get() = ApplicationProvider.getApplicationContext<RavenApplication>()

    @Test
    fun personFoundByUsernameOpensAChatWithThem() {
        otherPerson("bob_people", "Bob").close()
        signedUp(application, "olena_people")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.await(hasTestTag("home-people-search"))
            compose.onNodeWithTag("home-people-search").performTextInput("@bob_pe")
            compose.await(hasTestTag("home-person-bob_people"))
            compose.onNodeWithTag("home-person-bob_people").performClick()
            compose.revealChat()
            compose.onNodeWithText("@bob_people").assertExists()
        }
    }

    @Test
    fun blankSearchAndEmptyMessageAreRefused() {
        val runtime = signedUp(application, "olena_blank")
        runBlocking { runtime.chatRepository.ensureDirectConversation("chat-dan", "dan_blank", "Dan") }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.await(hasTestTag("home-people-search"))
            // One character after "@" searches no one: the chat list stays.
            compose.onNodeWithTag("home-people-search").performTextInput(" @d ")
            compose.onNodeWithTag("home-chat-chat-dan").performClick()
            compose.revealChat()
            compose.onNodeWithTag("chat-composer").performTextInput("   ")
            // A blank draft offers no send, only the voice note button in its place.
            compose.onNodeWithTag("chat-send").assertDoesNotExist()
            compose.onNodeWithTag("voice-record").assertExists()
        }
    }

    @Test
    fun textSentFromTheChatIsAcceptedByTheServer() {
        otherPerson("bob_send", "Bob").close()
        val runtime = signedUp(application, "olena_send")
        runBlocking { runtime.chatRepository.ensureDirectConversation("chat-bob-send", "bob_send", "Bob") }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.await(hasTestTag("home-chat-chat-bob-send"))
            compose.onNodeWithTag("home-chat-chat-bob-send").performClick()
            compose.revealChat()
            compose.onNodeWithTag("chat-composer").performTextInput("Hello Bob")
            compose.onNodeWithTag("chat-send").performClick()
            // The bubble shows the text with its time and delivery state: "Sent" once the server accepted it.
            compose.await(hasText("Hello Bob") and hasText("· Sent", substring = true))
        }
    }
}
