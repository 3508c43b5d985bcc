/*
 * Tests the runtime swap and call hand-off helpers directly, with no screen.
 * RuntimeReplacementCoordinator.replace gets lambda targets that append to one shared log, so each
 * test asserts the exact order of steps, both on success and on a failed activation.
 * awaitIncomingRingingHandoff is fed scripted call phases and an authority flag, and
 * runtimeFailureCode is checked through a RuntimeConstructionCleanupFailure wrapper.
 */
package com.taltavex.app

import com.taltavex.core.calls.CallControlSnapshot
import com.taltavex.core.calls.CallId
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.CallPhase
import com.taltavex.core.calls.CallState
import com.taltavex.core.network.BackendProfileConflictException
import com.taltavex.core.protocol.MessagingAccountId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The plain Application config means RavenApplication is not created for these tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RuntimeReplacementTest {
    /**
     * Builds a minimal audio CallState for bob; the tests vary only the phase.
     */
    private fun call(phase: CallPhase, callId: CallId) =
        CallState(phase = phase, callId = callId, peerAccountId = MessagingAccountId("bob"), mediaMode = CallMediaMode.AUDIO)

    private val profile = RuntimeDraftProfileKey("https://backend.example", "alice", 1)

    /**
     * Both targets share one profile key and the log; name prefixes each entry to show which
     * runtime acted. activate defaults to a no-op.
     */
    private fun target(log: MutableList<String>, name: String, activate: suspend () -> Unit = {}) =
        RuntimeReplacementTarget(
            drafts = RuntimeDraftOwner(profile),
            close = { log += "$name.close" },
            refreshLocalState = { log += "$name.refresh" },
            activate = activate,
        )

    @Test
    fun replacementIsPublishedOnlyAfterThePreviousRuntimeStopped() = runBlocking {
        val log = mutableListOf<String>()
        RuntimeReplacementCoordinator().replace(
            current = target(log, "old"),
            replacement = target(log, "new") { log += "new.activate" },
            quiesce = { log += "quiesce" },
            clear = { log += "clear" },
            install = { log += "install" },
        )
        // clear, old.close and quiesce all come before any step on the new runtime, and install
        // comes last, after activate.
        assertEquals(
            listOf("clear", "old.close", "quiesce", "new.refresh", "new.activate", "install"),
            log,
        )
    }

    @Test
    fun failedActivationClosesBothRuntimesAndIsRethrown() = runBlocking {
        val log = mutableListOf<String>()
        val failure = IllegalStateException("CALL_RUNTIME_CLOSED")
        // clear and quiesce are empty here, so only the two runtimes and install can log.
        val thrown = runCatching {
            RuntimeReplacementCoordinator().replace(
                current = target(log, "old"),
                replacement = target(log, "new") { throw failure },
                quiesce = {},
                clear = {},
                install = { log += "install" },
            )
        }.exceptionOrNull()
        // Only the message is compared, not the exception instance.
        assertEquals(failure.message, thrown?.message)
        // On a failed activate, the old runtime is closed, the new one refreshed then closed, and
        // install never runs.
        assertEquals(listOf("old.close", "new.refresh", "new.close"), log)
    }

    @Test
    fun ringingHandOffEndsWhenTheCallStopsRingingOrTheRuntimeIsReplaced() = runBlocking {
        val callId = CallId(UUID.randomUUID().toString())
        // Two scripted polls: the first sees INCOMING_RINGING, the second ACTIVE.
        val phases = ArrayDeque(listOf(CallPhase.INCOMING_RINGING, CallPhase.ACTIVE))
        val ringingThenAnswered = awaitIncomingRingingHandoff(
            call = { CallControlSnapshot(call(phases.removeFirst(), callId), 1L) },
            authority = { true },
        )
        // The hand-off reports true once the call left ringing while authority still held; the
        // empty deque shows both polls were taken.
        assertTrue(ringingThenAnswered)
        assertTrue(phases.isEmpty())

        var current = true
        // authority turns false on the first poll, as if the runtime had been replaced, so the
        // result is false although the call still rings.
        val replaced = awaitIncomingRingingHandoff(
            call = { current = false; CallControlSnapshot(call(CallPhase.INCOMING_RINGING, callId), 1L) },
            authority = { current },
        )
        assertFalse(replaced)
    }

    @Test
    fun failureCodeLooksThroughConstructionCleanup() {
        val wrapped = RuntimeConstructionCleanupFailure(BackendProfileConflictException(), listOf(IllegalStateException()))
        // The wrapped profile conflict still maps to RAVEN-PROFILE-CONFLICT; an unrelated
        // IllegalStateException falls back to RAVEN-RUNTIME-UNAVAILABLE.
        assertEquals("RAVEN-PROFILE-CONFLICT", runtimeFailureCode(wrapped))
        assertEquals("RAVEN-RUNTIME-UNAVAILABLE", runtimeFailureCode(IllegalStateException("DATABASE_LOCKED")))
    }
}
