/*
 * Immutable bundle of call availability flags and call-start callbacks taking a string.
 */
package com.taltavex.app

data class RavenCallUiBindings(
    val callsAvailable: Boolean,
    val callInProgress: Boolean,
    val startVoiceCall: (String) -> Unit,
    val startVideoCall: (String) -> Unit,
)
