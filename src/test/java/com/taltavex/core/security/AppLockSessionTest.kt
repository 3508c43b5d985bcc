/*
 * Exercises the app lock state machine: each change begins with beginAuthentication and completes
 * with authenticationSucceeded, and only ENABLE and DISABLE call the save callback. The callback's
 * Boolean result says whether the choice was stored; a false result leaves the policy as it was
 * and reports SETTINGS_NOT_SAVED.
 */
package com.taltavex.core.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppLockSessionTest {
    @Test
    fun enabledLockRelocksInBackgroundAndUnlocksOnce() {
        val saved = mutableListOf<Boolean>()
        // The save callback records each value it is asked to store and reports success.
        val session = AppLockSession(initiallyEnabled = false) { saved += it; true }
        session.onForeground()

        // beginAuthentication returns null when it refuses, so !! makes a refusal fail the test
        // here.
        val enable = session.beginAuthentication(AppLockAuthenticationPurpose.ENABLE, deviceSecure = true)!!
        assertTrue(session.authenticationSucceeded(enable))
        // Enabling stores true exactly once.
        assertEquals(listOf(true), saved)

        session.onBackground()
        // With the lock enabled, going to the background locks the session.
        assertTrue(session.state.value.locked)
        session.onForeground()
        val unlock = session.beginAuthentication(AppLockAuthenticationPurpose.UNLOCK, deviceSecure = true)!!
        assertTrue(session.authenticationSucceeded(unlock))
        assertFalse(session.state.value.locked)
        // a request is completed once; UNLOCK writes nothing
        assertFalse(session.authenticationSucceeded(unlock))
        assertEquals(listOf(true), saved)
    }

    @Test
    fun insecureDeviceIsRefusedAndUnsavedChangeKeepsPolicy() {
        val insecure = AppLockSession(initiallyEnabled = false) { true }
        insecure.onForeground()
        // Without a device lock, no authentication request is issued and the failure says why.
        assertNull(insecure.beginAuthentication(AppLockAuthenticationPurpose.ENABLE, deviceSecure = false))
        assertEquals(AppLockFailure.DEVICE_LOCK_REQUIRED, insecure.state.value.failure)

        // This callback reports that nothing was saved.
        val unsaved = AppLockSession(initiallyEnabled = false) { false }
        unsaved.onForeground()
        val enable = unsaved.beginAuthentication(AppLockAuthenticationPurpose.ENABLE, deviceSecure = true)!!
        assertFalse(unsaved.authenticationSucceeded(enable))
        // The lock stays off because the save failed.
        assertFalse(unsaved.state.value.enabled)
        assertEquals(AppLockFailure.SETTINGS_NOT_SAVED, unsaved.state.value.failure)

        // Turning the lock off is authenticated while unlocked; an unsaved change keeps the lock on and the session open.
        val unsavedOff = AppLockSession(initiallyEnabled = true) { false }
        unsavedOff.onForeground()
        // The session starts enabled, so it is unlocked first.
        assertTrue(unsavedOff.authenticationSucceeded(unsavedOff.beginAuthentication(AppLockAuthenticationPurpose.UNLOCK, deviceSecure = true)!!))
        val disable = unsavedOff.beginAuthentication(AppLockAuthenticationPurpose.DISABLE, deviceSecure = true)!!
        assertFalse(unsavedOff.authenticationSucceeded(disable))
        // The failed save keeps the lock on and leaves the session unlocked.
        assertTrue(unsavedOff.state.value.enabled)
        assertFalse(unsavedOff.state.value.locked)
        assertEquals(AppLockFailure.SETTINGS_NOT_SAVED, unsavedOff.state.value.failure)
    }
}
