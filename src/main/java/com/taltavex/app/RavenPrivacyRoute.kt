/*
 * Shows the privacy controls screen for a runtime. It feeds in the runtime's privacy state and a
 * contact list built from the chat repository's conversations, and it sends screen actions back to
 * the runtime.
 */
package com.taltavex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.taltavex.feature.securitycenter.PrivacyContactUi
import com.taltavex.feature.securitycenter.PrivacyControlsScreen

@Composable
internal fun RavenPrivacyRoute(
    runtime: RavenRuntime,
    onBack: () -> Unit,
) {
    // Any change of runtime instance discards the state and collectors remembered inside this
    // block and starts them over.
    key(runtime) {
        // When the runtime has no privacy controls, the function returns here and nothing is
        // rendered.
        val controls = runtime.privacyControls ?: return
        val state = controls.state.collectAsStateWithLifecycle().value
        val contacts = runtime.chatRepository.conversations.collectAsStateWithLifecycle().value
            .map { conversation ->
                PrivacyContactUi(
                    accountId = conversation.peerAccountId,
                    displayName = conversation.peerDisplayName,
                )
            }
        // Keeps one function reference per runtime, so recomposition does not pass the screen a
        // new lambda each time.
        val onAction = remember(runtime) { runtime::applyPrivacyAction }
        PrivacyControlsScreen(
            state = state,
            contacts = contacts,
            onBack = onBack,
            onAction = onAction,
        )
    }
}
