package com.taltavex.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.taltavex.core.calls.CallState

private fun consumeNotificationAnswer(
    onNotificationAnswerConsumed: () -> Unit,
    callState: CallState,
    snapshot: State<CallUiSnapshot>,
    binding: CallUiPresentationBinding,
    operations: CallUiOperationOwner,
    current: Boolean,
    actionRunning: Boolean,
    permissionLauncher: ManagedActivityResultLauncher<
        Array<String>,
        Map<String, Boolean>
        >,
    permissionAction: MutableState<Pair<Array<String>, () -> Unit>?>,
    context: Context
    ) {
    // Consumed before the null checks, so the notification answer is cleared even when it is
    // dropped for a missing call id or media mode.
    onNotificationAnswerConsumed()
    val callId = callState.callId ?: return
    val mediaMode = callState.mediaMode ?: return
    withCallPermissions(
        current,
        actionRunning,
        permissionLauncher,
        permissionAction,
        context,
        mediaMode
    ) {
        // The generation is read when this action runs, not when it is passed in.
        binding.accept(
            operations,
            callId,
            snapshot.value.callGeneration
        )
    }
}
