/*
 * Drives ShieldFrameListener with frames spaced by the shadowed SystemClock and reads the results
 * from the ShieldPolicy it feeds. The policy has begun before the listener is built. The listener
 * is bound to generation 7 and shares mutable generation and revision state with the test, so the
 * test can move the generation to check stale-session handling. The tests cover a clean run needed
 * before reveal, phone and face detections covering again, late frames, silence while revealed,
 * and failure ending only the current generation.
 */
package com.taltavex.core.camerashield

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShieldFrameListenerTest {
    /**
     * begin() is called before the listener is built, so frames fed to it go into an active
     * policy.
     */
    private val policy = ShieldPolicy().apply { begin() }
    private val generation = mutableLongStateOf(7L)
    private val revision = mutableIntStateOf(0)
    /**
     * The listener's own generation, 7, matches the shared state, so at the start it counts as the
     * current session.
     */
    private val listener = ShieldFrameListener(7L, policy, generation, revision, mutableStateOf(null), mutableStateOf("chat"))

    /** One fresh frame every 200 ms for the given time. */
    private fun frames(forMillis: Long, phone: Boolean = false, faces: Boolean = false) {
        // One frame per whole 200 ms, with any remainder dropped; 1 000 gives five frames, each
        // stamped with the clock's new time.
        repeat((forMillis / 200).toInt()) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(200))
            listener.onFrame(SystemClock.elapsedRealtime(), phone, phone, faces, faces)
        }
    }

    @Test
    fun revealNeedsACleanPeriodAndAPhoneCoversAgain() {
        // Five clean frames over 1 000 ms are not yet enough to reveal, but two more, reaching 1
        // 400 ms, are.
        frames(1_000)
        assertFalse(policy.reveal(SystemClock.elapsedRealtime()))
        frames(400)
        assertTrue(policy.reveal(SystemClock.elapsedRealtime()))
        assertFalse(policy.hidden())

        // The phone flag goes into both phone arguments. A single such frame hides the revealed
        // chat with reason PHONE.
        frames(200, phone = true)
        assertTrue(policy.hidden())
        assertEquals(ShieldPolicy.Reason.PHONE, policy.reason())
        // A frame with faces set then replaces the reason with MULTIPLE_FACES.
        frames(200, faces = true)
        assertEquals(ShieldPolicy.Reason.MULTIPLE_FACES, policy.reason())
    }

    @Test
    fun lateFramesAndSilenceCoverTheChat() {
        frames(1_400)
        assertTrue(policy.reveal(SystemClock.elapsedRealtime()))
        // a frame captured more than a second ago covers instead of counting as clean
        listener.onFrame(SystemClock.elapsedRealtime() - 1_500, false, false, false, false)
        // The late frame leaves reason MANUAL, and a new clean run is needed before the next
        // reveal.
        assertEquals(ShieldPolicy.Reason.MANUAL, policy.reason())
        frames(1_400)
        assertTrue(policy.reveal(SystemClock.elapsedRealtime()))
        // 1 100 ms pass with no frames, and the tick then hides the chat as STALE.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_100))
        policy.tick(SystemClock.elapsedRealtime())
        assertTrue(policy.hidden())
        assertEquals(ShieldPolicy.Reason.STALE, policy.reason())
    }

    @Test
    fun failureStopsOnlyTheCurrentSession() {
        // With the shared generation at 8, the generation-7 listener ignores both the failure and
        // the phone frame: the policy stays active and the revision stays 0.
        generation.longValue = 8L
        listener.onFailure()
        listener.onFrame(SystemClock.elapsedRealtime(), true, true, false, false)
        assertTrue(policy.active())
        assertEquals(0, revision.intValue)

        // Back at generation 7, the failure stops the policy with reason ERROR and moves the
        // shared generation on to 8.
        generation.longValue = 7L
        listener.onFailure()
        assertFalse(policy.active())
        assertEquals(ShieldPolicy.Reason.ERROR, policy.reason())
        assertEquals(8L, generation.longValue)
    }
}
