package com.taltavex.app

private suspend fun RavenApplication.runContactPresenceSync(runtime: RavenRuntime) {
    // Passes true while any call screen is resumed, false otherwise.
    runtime.syncContactPresence(resumedCallScreens.isNotEmpty())
}
