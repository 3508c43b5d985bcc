/*
 * Bundles the voice record enable flag, record action and panel content.
 */
package com.taltavex.feature.chat

import androidx.compose.runtime.Composable

class SecureVoiceComposerBindings(
    val recordEnabled: Boolean,
    val record: () -> Unit,
    val panel: @Composable () -> Unit,
)
