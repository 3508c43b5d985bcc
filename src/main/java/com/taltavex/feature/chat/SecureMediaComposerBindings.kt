/*
 * Bundles the composer's photo and video pick callbacks, their enabled flag and a panel.
 */
package com.taltavex.feature.chat

import androidx.compose.runtime.Composable

class SecureMediaComposerBindings(
    val pickEnabled: Boolean,
    val pickPhoto: () -> Unit,
    val pickVideo: () -> Unit,
    val panel: @Composable () -> Unit
)
