/*
 * Checks that the black mode choice persists in a file and that a new controller starts from what
 * was saved. The callback passed to each controller counts clears, and a failing writer or a
 * malformed file is checked to leave black mode on with a SAVE or READ error.
 */
package com.taltavex.core.security

import android.app.Application
import com.taltavex.app.RavenBlackModeStore
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BlackModePersistenceTest {
    /**
     * Both tests read and write this one file in the app's no-backup directory.
     */
    private val file = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "black-mode.policy")

    @Test
    fun savedChoiceIsWhatANewControllerStartsWith() {
        var cleared = 0
        // The callback counts clears, and turning black mode on triggers exactly one.
        val controller = BlackModeController(RavenBlackModeStore(file)) { cleared++ }
        assertFalse(controller.state.value.enabled)
        controller.setEnabled(true)
        assertEquals(1, cleared)
        // While black mode is on, the policy turns off notification previews.
        assertFalse(controller.policy.value.notificationPreview)

        // A controller built over the same file starts in the saved state, with no error.
        val restarted = BlackModeController(RavenBlackModeStore(file)) { cleared++ }
        assertEquals(BlackModeSnapshot(enabled = true), restarted.state.value)
        restarted.setEnabled(false)
        assertFalse(BlackModeController(RavenBlackModeStore(file)) {}.state.value.enabled)
    }

    @Test
    fun failedSaveOrUnreadableFileKeepsBlackModeOn() {
        // The writer always throws, so no save can succeed.
        val failing = RavenBlackModeStore(file) { _, _ -> throw IOException("disk full") }
        val controller = BlackModeController(failing) {}
        controller.setEnabled(false)
        // Turning off fails to save, so the state stays enabled and reports SAVE.
        assertEquals(BlackModeSnapshot(enabled = true, error = BlackModeError.SAVE), controller.state.value)

        // The first line is kept and the value is one the store does not accept.
        file.writeText("RAVEN_BLACK_MODE_V1\nMAYBE\n")
        val unreadable = BlackModeController(RavenBlackModeStore(file)) {}
        // A file that cannot be read leaves black mode on.
        assertTrue(unreadable.state.value.enabled)
        assertEquals(BlackModeError.READ, unreadable.state.value.error)
    }
}
