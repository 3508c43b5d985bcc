/*
 * Renders PrivacyControlsScreen with a policy that holds one pending call request from mila and
 * one approved caller, oleh, then clicks approve, reject and revoke in that order. Each click must
 * reach onAction as one LocalPrivacyAction of the matching kind that carries the right account id.
 * The recorded list must keep the click order.
 */
package com.taltavex.feature.securitycenter

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.taltavex.core.messaging.LocalPrivacyAction
import com.taltavex.core.messaging.LocalPrivacyPolicy
import com.taltavex.core.messaging.LocalPrivacyState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PrivacyControlsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun callRequestIsApprovedOrDismissedAndAnApprovedCallerRevoked() {
        val actions = mutableListOf<LocalPrivacyAction>()
        val policy = LocalPrivacyPolicy(pendingCallRequests = listOf("mila"), approvedCallers = setOf("oleh"))
        compose.setContent {
            PrivacyControlsScreen(
                state = LocalPrivacyState(policy),
                contacts = listOf(PrivacyContactUi("mila", "Mila")),
                onBack = {},
                onAction = { actions += it },
            )
        }
        compose.onNodeWithText("Privacy").assertExists()
        // The first scrollable node is taken explicitly because onNode fails when more than one
        // node matches hasScrollAction.
        val list = compose.onAllNodes(hasScrollAction()).onFirst()
        for (tag in listOf("privacy-approve-mila", "privacy-reject-mila", "privacy-revoke-oleh")) {
            list.performScrollToNode(hasTestTag(tag))
            compose.onNodeWithTag(tag).performClick()
            // Waiting for idle after each click lets the click's effects settle before the list is
            // scrolled to the next tag.
            compose.waitForIdle()
        }
        // Reject is expected to arrive as DismissRequest. The whole list is compared, so a
        // missing, extra or reordered action fails the test.
        assertEquals(
            listOf(
                LocalPrivacyAction.ApproveCaller("mila"),
                LocalPrivacyAction.DismissRequest("mila"),
                LocalPrivacyAction.RevokeCaller("oleh"),
            ),
            actions,
        )
    }
}
