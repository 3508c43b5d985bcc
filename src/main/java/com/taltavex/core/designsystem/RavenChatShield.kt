package com.taltavex.core.designsystem

import androidx.compose.runtime.compositionLocalOf

/**
 * What a chat screen may ask of the privacy cover around it: cover the chat at once, or release
 * the camera for a call.
 */
interface RavenChatShieldControl {
    fun cover()

    fun releaseForCall()
}

/** True while the chat is covered; dialogs and sheets of the chat stay closed then. */
val LocalRavenChatCovered = compositionLocalOf { false }

/** The cover's control, or null outside a protected chat. */
val LocalRavenChatShieldControl = compositionLocalOf<RavenChatShieldControl?> { null }
