package com.taltavex.feature.chat

import android.os.SystemClock
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.taltavex.core.designsystem.LocalRavenChatCovered
import com.taltavex.core.designsystem.ravenText
import com.taltavex.core.messaging.EphemeralMediaAccess
import com.taltavex.core.messaging.EphemeralMediaLease
import com.taltavex.core.messaging.LocalChatMessage
import com.taltavex.core.messaging.MessageRetentionMetadata
import com.taltavex.core.messaging.MessageRetentionState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun expiredLocallyOf(state: MutableState<Boolean>): Boolean = state.value

private fun setExpiredLocally(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// A missing deadline counts as passed, so a live message without deadlines is treated as expired.
private fun deadlinePassed(
    policy: MessageRetentionMetadata?,
    elapsedDeadline: Long?,
    epochDeadline: Long?,
): Boolean = policy?.state == MessageRetentionState.LIVE && (
    elapsedDeadline == null ||
        SystemClock.elapsedRealtime() >= elapsedDeadline ||
        epochDeadline == null ||
        System.currentTimeMillis() >= epochDeadline
)

private fun latestCallOf(state: State<Boolean>): Boolean = state.value

private fun latestPolicyOf(state: State<MessageRetentionMetadata?>): MessageRetentionMetadata? = state.value

private fun leaseOf(state: MutableState<EphemeralMediaLease?>): EphemeralMediaLease? = state.value

private fun setLease(state: MutableState<EphemeralMediaLease?>, value: EphemeralMediaLease?) {
    state.value = value
}

private fun openingOf(state: MutableState<Boolean>): Boolean = state.value

private fun setOpening(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun failedOf(state: MutableState<Boolean>): Boolean = state.value

private fun setFailed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun openingJobOf(state: MutableState<Job?>): Job? = state.value

private fun setOpeningJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

/**
 * The lambda's value is the result of onDispose, so onDispose must stay the last statement.
 */
@Suppress("CyclomaticComplexMethod")
private fun ephemeralMessageContentEffect(
    lifecycleOwner: LifecycleOwner,
    openingJob: MutableState<Job?>,
    lease: MutableState<EphemeralMediaLease?>,
    scope: DisposableEffectScope,
) = {
    // Drop any opened media as soon as the screen leaves the foreground.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) {
            // Cancel the pending open before closing the lease, so the stop is not followed by an
            // open still in progress.
            openingJobOf(openingJob)?.cancel()
            leaseOf(lease)?.close()
            setLease(lease, null)
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    scope.onDispose {
        // Remove the observer first so it cannot fire after disposal; the rest repeats the ON_STOP
        // teardown so leaving composition also releases the lease.
        lifecycleOwner.lifecycle.removeObserver(observer)
        openingJobOf(openingJob)?.cancel()
        leaseOf(lease)?.close()
        setLease(lease, null)
    }
}.invoke()

/**
 * Opening is marked and the old failure cleared before launch. UNDISPATCHED runs the block at once
 * up to its first suspension, and the job is stored so a stop or disposal can cancel it.
 */
private fun ephemeralMessageContentOpen(
    scope: CoroutineScope,
    opening: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    access: EphemeralMediaAccess,
    message: LocalChatMessage,
    lifecycleOwner: LifecycleOwner,
    latestCall: State<Boolean>,
    latestPolicy: State<MessageRetentionMetadata?>,
    lease: MutableState<EphemeralMediaLease?>,
    openingJob: MutableState<Job?>,
) = {
    setOpening(opening, true)
    setFailed(failed, false)
    setOpeningJob(
        openingJob,
        scope.launch(
            start = CoroutineStart.UNDISPATCHED,
            block = ephemeralMessageContentOpenBlock(
                access = access,
                message = message,
                lifecycleOwner = lifecycleOwner,
                failed = failed,
                latestCall = latestCall,
                latestPolicy = latestPolicy,
                lease = lease,
                opening = opening,
            ),
        ),
    )
}.invoke()

@Composable
private fun RowScope.EphemeralOpenLabel(oneView: Boolean) {
    Text(
        text = if (oneView) {
            ravenText(
                ukrainian = "Відкрити один раз",
                russian = "Открыть один раз",
                english = "Open once",
            )
        } else {
            ravenText(ukrainian = "Відкрити", russian = "Открыть", english = "Open")
        },
    )
}

@Suppress("LongMethod")
@Composable
fun EphemeralMediaViewer(
    lease: EphemeralMediaLease,
    onClose: () -> Unit,
) {
    val owner = LocalLifecycleOwner.current
    // The effects are not keyed on onClose, so they read the newest callback through this state.
    val latestClose = rememberUpdatedState(onClose)
    // Keyed on the lease, so a new lease gets a new reader.
    val reader = remember(lease) { { lease.openReader() } }
    // Restarts, with teardown of the previous run, whenever the lease or the lifecycle owner
    // changes.
    DisposableEffect(lease, owner) { ephemeralMediaViewerEffect(owner, lease, latestClose, this) }
    // Poll the lease; any failure closes it and dismisses the viewer.
    LaunchedEffect(lease) {
        while (isActive) {
            try {
                // Checks the lease on the IO dispatcher every 250 ms until the effect is
                // cancelled.
                withContext(Dispatchers.IO, ephemeralMediaViewerBlock(lease))
                delay(250)
            } catch (cancellation: CancellationException) {
                // Rethrown so that cancelling the effect, on a new lease or leaving composition,
                // is not handled as a lease failure.
                throw cancellation
            } catch (_: Exception) {
                lease.close()
                latestCloseOf(latestClose)()
                return@LaunchedEffect
            }
        }
    }
    val ravenChatCovered = LocalRavenChatCovered.current

    // While the chat is covered, no dialog is shown, but the effects above keep running and the
    // lease stays open.
    if (!ravenChatCovered) {
        // SecureOn sets FLAG_SECURE on the dialog window, so its content is kept out of
        // screenshots and the recents preview.
        Dialog(
            onDismissRequest = onClose,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                securePolicy = SecureFlagPolicy.SecureOn,
            ),
        ) {
            ephemeralMediaViewerDialogContent(
                lease = lease,
                reader = reader,
                onClose = onClose,
            )
        }
    }
}
