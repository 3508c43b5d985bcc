/*
 * Drives the device-link screen for either side of moving an account to a new phone: a device with
 * a validated profile account acts as the source, which creates a link, shows its grant code, and
 * approves or aborts it. Any other device acts as the target, which enters a ticket, shows its
 * proof code and completes activation. Screen state lives in Compose state keyed to the runtime,
 * and countdown and button flags are derived from it on each recomposition. Callbacks go through
 * performSourceAction or performTargetAction, which reject calls while busy, launch the runtime
 * call and pass its result to showSourceResult or showTargetResult. Every write after a suspension
 * first checks that the runtime is still the application's ready runtime.
 */
package com.taltavex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.network.BackendProfileBinding
import com.taltavex.core.network.DeviceLinkConfirmation
import com.taltavex.core.network.DeviceLinkScope
import com.taltavex.core.network.DeviceLinkSourceResult
import com.taltavex.core.network.DeviceLinkState
import com.taltavex.core.network.DeviceLinkTargetResult
import com.taltavex.feature.securitycenter.DeviceLinkScreen
import com.taltavex.feature.securitycenter.DeviceLinkUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Builds the screen for one runtime. onLinked receives the account id and device id of a newly
 * linked profile and returns false when the account screen could not be opened. In that case a
 * restart notice is shown instead of an error.
 */
@Composable
fun RavenDeviceLinkRoute(
    runtime: RavenRuntime,
    language: RavenLanguage,
    callInProgress: Boolean,
    onLinked: suspend (String, Int) -> Boolean,
    onBack: () -> Unit
) {
    // The application holds the live runtime state that runtimeStillCurrent compares against.
    val application = LocalContext.current.applicationContext as RavenApplication
    // Returns true only while the application is in the Ready state and holds this exact runtime
    // instance (reference equality). Coroutines call it after each suspension, so a result that
    // arrives after the runtime was replaced or torn down never touches the screen state.
    val runtimeStillCurrent = remember(application, runtime) {
        {
            (application.runtimeState.value as? RavenRuntimeState.Ready)?.runtime === runtime
        }
    }
    val scope = rememberCoroutineScope()
    // Chooses the role for the whole screen: source when the runtime has a validated profile
    // account id, target otherwise.
    val signedIn = runtime.validatedProfileAccountId != null
    // Keyed on runtime, so this and the state below start fresh when a different runtime is passed
    // in. busy is the single guard that keeps two link actions from running at once.
    var busy by remember(runtime) { mutableStateOf(false) }
    var error by remember(runtime) { mutableStateOf<String?>(null) }
    var notice by remember(runtime) { mutableStateOf<String?>(null) }
    var sourceResult by remember(runtime) {
        mutableStateOf<DeviceLinkSourceResult.Current?>(null)
    }
    var sourceConfirmationText by remember(runtime) { mutableStateOf("") }
    var targetTicketText by remember(runtime) { mutableStateOf("") }
    var targetResult by remember(runtime) {
        mutableStateOf<DeviceLinkTargetResult>(DeviceLinkTargetResult.NoPending)
    }
    var targetConfirmation by remember(runtime) {
        mutableStateOf<DeviceLinkTargetResult.AwaitingApproval?>(null)
    }
    var linkedBinding by remember(runtime) { mutableStateOf<BackendProfileBinding?>(null) }
    // Not keyed on runtime; only the expiry ticker below moves it forward.
    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Coroutines launched earlier read onLinkedState.value when they finish, so they call the
    // newest onLinked lambda rather than the one captured at launch.
    val onLinkedState = rememberUpdatedState(onLinked)

    // Target-side start-up, run once per runtime. A profile already awaiting activation is handed
    // straight to onLinked. Otherwise any pending target link is loaded and shown, so a
    // half-finished link survives leaving and reopening the screen.
    LaunchedEffect(runtime) {
        if (signedIn) {
            return@LaunchedEffect
        }
        busy = true
        try {
            val local = runtime.profileAwaitingActivation()
            if (local != null) {
                linkedBinding = local
                // A false return leaves linkedBinding set, which keeps the complete button
                // available so the user can retry activation.
                val saved = onLinkedState.value(local.accountId, local.deviceId)
                if (!saved) {
                    // The notice is only replaced while the runtime is current; otherwise the
                    // existing value is written back unchanged.
                    notice = if (runtimeStillCurrent()) {
                        linkedRestartMessage(language)
                    } else {
                        notice
                    }
                }
                return@LaunchedEffect
            }
            showTargetResult(
                currentRuntime = runtimeStillCurrent,
                language = language,
                result = runtime.pendingTargetDeviceLink(),
                setResult = { targetResult = it },
                setConfirmation = { targetConfirmation = it },
                setError = { error = it },
                onLinked = onLinkedState,
                setNotice = { notice = it }
            )
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the effect stops cleanly when the runtime key changes or
            // the route leaves composition, instead of being reported as a local-state error.
            throw cause
        } catch (_: Exception) {
            if (runtimeStillCurrent()) {
                error = deviceLinkFailure("DEVICE_LINK_LOCAL_STATE", language)
            }
        } finally {
            // A replaced runtime's state is left alone; the new runtime gets its own busy flag
            // from remember(runtime).
            if (runtimeStillCurrent()) {
                busy = false
            }
        }
    }

    // Local copies let the when checks below smart-cast the delegated state values.
    val sourceState = sourceResult
    val targetState = targetResult
    // Gives the target side a scope for the countdown and description. When the latest result is a
    // Failure or NoPending, it falls back to the scope of the last confirmation shown, so an
    // earlier proof code keeps its timer.
    val targetScope: DeviceLinkScope? = when (targetState) {
        is DeviceLinkTargetResult.AwaitingApproval -> targetState.scope
        is DeviceLinkTargetResult.Approved -> targetState.scope
        is DeviceLinkTargetResult.OutcomeUnknown -> targetState.scope
        else -> targetConfirmation?.scope
    }
    // The source link's expiry takes precedence; the target scope is used only when there is no
    // source status.
    val expiryMillis = sourceState?.status?.scope?.expiresAtEpochMillis
        ?: targetScope?.expiresAtEpochMillis
    // Ticks once per second until the active link expires.
    LaunchedEffect(expiryMillis) {
        // Resets the clock whenever the expiry changes. The loop exits at once when there is no
        // expiry or it has already passed, so no ticker runs without an active link.
        nowMillis = System.currentTimeMillis()
        while (expiryMillis != null && nowMillis < expiryMillis) {
            delay(1_000)
            nowMillis = System.currentTimeMillis()
        }
    }
    // Whole seconds left, capped at 120 and never negative. For example, 90_500 ms left gives 90;
    // 300_000 ms gives 120; a past expiry gives 0. The value is null when no link has an expiry.
    val secondsRemaining = expiryMillis
        ?.let { ((it - nowMillis).coerceAtLeast(0) / 1_000).coerceAtMost(120).toInt() }
    // Because of integer division, the link counts as expired once less than one second remains.
    // With no expiry, secondsRemaining is null and expired is false.
    val expired = secondsRemaining == 0
    // The typed code is re-parsed only when the text changes. Any parse exception gives null, so
    // malformed input simply fails to match.
    val sourceConfirmation = remember(sourceConfirmationText) {
        try {
            DeviceLinkConfirmation.parse(sourceConfirmationText.trim())
        } catch (_: Exception) {
            null
        }
    }
    // The code matches when the parsed confirmation's link id and target public-key hash equal
    // those in the source status. onApproveSource additionally requires that the text parsed at
    // all.
    val codeMatches = sourceState != null &&
        sourceConfirmation?.linkId == sourceState.status?.scope?.linkId &&
        sourceConfirmation?.targetPublicKeySha256 == sourceState.status?.targetPublicKeySha256
    // The grant payload is computed once per transcript rather than on every countdown tick.
    val transcriptPayload = remember(sourceState?.transcript) {
        sourceState?.transcript?.payload()
    }

    // A target link stays pending unless nothing is pending or the last attempt failed for another reason.
    val targetPending = linkedBinding != null || when (val pendingResult = targetState) {
        DeviceLinkTargetResult.NoPending -> false
        is DeviceLinkTargetResult.Failure -> pendingResult.code == "DEVICE_LINK_ALREADY_PENDING"
        else -> true
    }
    // Finishing is offered when activation only needs onLinked again (binding or Linked result),
    // or while a proof code is shown and has not expired.
    val activateShown = linkedBinding != null ||
        targetState is DeviceLinkTargetResult.Linked ||
        (targetConfirmation != null && !expired)
    // Null when there is no source status, so no stage text is shown.
    val stage = sourceState?.status?.state?.let { deviceLinkStage(it, language) }
    val sourceLinkState = sourceResult?.status?.state
    // Approval is only possible after the server has verified the new phone (PROVED) or while
    // already APPROVED, and never after the countdown reaches zero.
    val confirmAllowed = sourceLinkState in setOf(DeviceLinkState.PROVED, DeviceLinkState.APPROVED) &&
        !expired
    // Abort is offered for every non-terminal state, even after expiry.
    val sourceCancelable = sourceLinkState in setOf(
        DeviceLinkState.CREATED,
        DeviceLinkState.PROVED,
        DeviceLinkState.APPROVED
    )
    // A fresh source link is offered only on the source side, after an error, an expiry, or once
    // the link is committed or aborted.
    val sourceFinished = signedIn && (error != null || expired ||
        sourceLinkState in setOf(
            DeviceLinkState.COMMITTED,
            DeviceLinkState.ABORTED
        ))

    // The grant code is withheld once expired, so the old phone stops displaying a code the server
    // would reject.
    val uiState = DeviceLinkUiState(
        source = signedIn,
        busy = busy,
        error = error,
        notice = notice,
        grantCode = transcriptPayload?.takeUnless { expired },
        secondsRemaining = secondsRemaining,
        sourceStatus = stage,
        sourceConfirmationInput = sourceConfirmationText,
        sourceConfirmationMatches = codeMatches,
        canApprove = confirmAllowed,
        canAbort = sourceCancelable,
        canCreateFresh = sourceFinished,
        callInProgress = callInProgress,
        targetTicket = targetTicketText,
        targetProofCode = targetConfirmation?.confirmation?.payload(),
        targetProofDescription = targetScope?.let {
            // The description names the account from the link scope, so the user can check which
            // account the new phone joins.
            if (language == RavenLanguage.UKRAINIAN) {
                "Акаунт @${it.accountId}. Звірте код на обох телефонах."
            } else {
                "Account @${it.accountId}. Match the code on both phones."
            }
        },
        targetPending = targetPending,
        canComplete = activateShown
    )
    // Every action below except onCompleteTarget's activation retry delegates to
    // performSourceAction or performTargetAction. Those share the busy flag, so one tap runs at
    // most one runtime call.
    DeviceLinkScreen(
        state = uiState,
        onCreateSource = {
            performSourceAction(
                currentRuntime = runtimeStillCurrent,
                scope = scope,
                isBusy = { busy },
                setBusy = { busy = it },
                setError = { error = it },
                setNotice = { notice = it },
                language = language,
                setResult = { sourceResult = it }
            ) {
                runtime.createSourceDeviceLink()
            }
        },
        onCreateFreshSource = {
            if (!busy) {
                // The old result and typed code are cleared first, so a stale status or match
                // never shows beside the new link.
                sourceResult = null
                sourceConfirmationText = ""
                performSourceAction(
                    currentRuntime = runtimeStillCurrent,
                    scope = scope,
                    isBusy = { busy },
                    setBusy = { busy = it },
                    setError = { error = it },
                    setNotice = { notice = it },
                    language = language,
                    setResult = { sourceResult = it }
                ) {
                    runtime.createFreshSourceDeviceLink()
                }
            }
        },
        onRefreshSource = {
            sourceState?.status?.scope?.linkId?.let { linkId ->
                performSourceAction(
                    currentRuntime = runtimeStillCurrent,
                    scope = scope,
                    isBusy = { busy },
                    setBusy = { busy = it },
                    setError = { error = it },
                    setNotice = { notice = it },
                    language = language,
                    setResult = { sourceResult = it }
                ) {
                    // Refresh is a no-op until a link with a link id exists.
                    runtime.sourceDeviceLinkStatus(linkId)
                }
            }
        },
        onSourceConfirmationChanged = {
            if (!busy && runtimeStillCurrent()) {
                // Input is capped at 4096 characters and ignored while a call runs or after the
                // runtime was replaced.
                sourceConfirmationText = it.take(4096)
            }
        },
        onApproveSource = {
            val expected = sourceConfirmation
            if (codeMatches && expected != null) {
                // The confirmation checked for a match is the same parsed value sent with the
                // approval.
                sourceState?.status?.scope?.linkId?.let { linkId ->
                    performSourceAction(
                        currentRuntime = runtimeStillCurrent,
                        scope = scope,
                        isBusy = { busy },
                        setBusy = { busy = it },
                        setError = { error = it },
                        setNotice = { notice = it },
                        language = language,
                        setResult = { sourceResult = it }
                    ) {
                        approveSourceDeviceLink(runtime, linkId, expected)
                    }
                }
            }
        },
        onAbortSource = {
            sourceState?.status?.scope?.linkId?.let { linkId ->
                performSourceAction(
                    currentRuntime = runtimeStillCurrent,
                    scope = scope,
                    isBusy = { busy },
                    setBusy = { busy = it },
                    setError = { error = it },
                    setNotice = { notice = it },
                    language = language,
                    setResult = { sourceResult = it }
                ) {
                    runtime.abortSourceDeviceLink(linkId)
                }
            }
        },
        onTargetTicketChanged = {
            if (!busy && runtimeStillCurrent()) {
                // The ticket is capped at 2048 characters under the same busy and runtime checks
                // as the confirmation input.
                targetTicketText = it.take(2048)
            }
        },
        onBeginTarget = {
            val ticket = targetTicketText
            performTargetAction(
                currentRuntime = runtimeStillCurrent,
                scope = scope,
                isBusy = { busy },
                setBusy = { busy = it },
                setError = { error = it },
                setNotice = { notice = it },
                language = language,
                setResult = { targetResult = it },
                setConfirmation = { targetConfirmation = it },
                onLinked = onLinkedState
            ) {
                // Sends the ticket text captured when the button was pressed.
                runtime.beginTargetDeviceLink(ticket)
            }
        },
        onResumeTarget = {
            performTargetAction(
                currentRuntime = runtimeStillCurrent,
                scope = scope,
                isBusy = { busy },
                setBusy = { busy = it },
                setError = { error = it },
                setNotice = { notice = it },
                language = language,
                setResult = { targetResult = it },
                setConfirmation = { targetConfirmation = it },
                onLinked = onLinkedState
            ) {
                runtime.resumeTargetDeviceLink()
            }
        },
        onCompleteTarget = {
            val binding = linkedBinding
            val linked = targetResult as? DeviceLinkTargetResult.Linked
            if (binding != null || linked != null) {
                // When a binding or Linked result already exists, only activation through onLinked
                // is retried; the runtime is not asked to complete the link again.
                if (!busy && runtimeStillCurrent()) {
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            val saved = when {
                                // A binding loaded at start-up takes precedence over a Linked
                                // result.
                                binding != null -> onLinkedState.value(binding.accountId, binding.deviceId)
                                linked != null -> onLinkedState.value(linked.accountId, linked.deviceId)
                                else -> true
                            }
                            if (!saved && runtimeStillCurrent()) {
                                notice = linkedRestartMessage(language)
                            }
                        } finally {
                            if (runtimeStillCurrent()) {
                                busy = false
                            }
                        }
                    }
                }
            } else {
                // With nothing linked yet, the runtime finishes the link and the result goes
                // through showTargetResult.
                performTargetAction(
                    currentRuntime = runtimeStillCurrent,
                    scope = scope,
                    isBusy = { busy },
                    setBusy = { busy = it },
                    setError = { error = it },
                    setNotice = { notice = it },
                    language = language,
                    setResult = { targetResult = it },
                    setConfirmation = { targetConfirmation = it },
                    onLinked = onLinkedState
                ) {
                    runtime.completeTargetDeviceLink()
                }
            }
        },
        onBack = onBack
    )
}

/**
 * Runs one source-side runtime call. A call made while busy or after the runtime changed is
 * dropped, not queued. Error and notice are cleared before launch. The result goes to
 * showSourceResult, and any other exception shows the generic failure text, since
 * "DEVICE_LINK_LOCAL_STATE" has no case of its own in deviceLinkFailure.
 */
private fun performSourceAction(
    currentRuntime: () -> Boolean,
    scope: CoroutineScope,
    isBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setNotice: (String?) -> Unit,
    language: RavenLanguage,
    setResult: (DeviceLinkSourceResult.Current?) -> Unit,
    action: suspend () -> DeviceLinkSourceResult
) {
    if (isBusy() || !currentRuntime()) {
        return
    }
    setBusy(true)
    setError(null)
    setNotice(null)
    scope.launch {
        try {
            showSourceResult(currentRuntime, language, setResult, setError, action())
        } catch (cause: CancellationException) {
            // Rethrown so cancelling the composition's scope is not shown as a failure.
            throw cause
        } catch (_: Exception) {
            if (currentRuntime()) {
                setError(deviceLinkFailure("DEVICE_LINK_LOCAL_STATE", language))
            }
        } finally {
            // busy is cleared even after a failure, but only for the runtime that set it.
            if (currentRuntime()) {
                setBusy(false)
            }
        }
    }
}

/**
 * Target-side counterpart of performSourceAction, with the same busy, runtime and error handling.
 * It also passes the onLinked state, because a Linked result activates the profile inside the
 * launched coroutine.
 */
private fun performTargetAction(
    currentRuntime: () -> Boolean,
    scope: CoroutineScope,
    isBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setNotice: (String?) -> Unit,
    language: RavenLanguage,
    setResult: (DeviceLinkTargetResult) -> Unit,
    setConfirmation: (DeviceLinkTargetResult.AwaitingApproval?) -> Unit,
    onLinked: State<suspend (String, Int) -> Boolean>,
    action: suspend () -> DeviceLinkTargetResult
) {
    if (isBusy() || !currentRuntime()) {
        return
    }
    setBusy(true)
    setError(null)
    setNotice(null)
    scope.launch {
        try {
            showTargetResult(
                currentRuntime = currentRuntime,
                language = language,
                result = action(),
                setResult = setResult,
                setConfirmation = setConfirmation,
                setError = setError,
                onLinked = onLinked,
                setNotice = setNotice
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            if (currentRuntime()) {
                setError(deviceLinkFailure("DEVICE_LINK_LOCAL_STATE", language))
            }
        } finally {
            if (currentRuntime()) {
                setBusy(false)
            }
        }
    }
}

/**
 * Only a Current result replaces the stored source status. Failure and OutcomeUnknown just set an
 * error, so the last known status and countdown stay visible beside it.
 */
private fun showSourceResult(
    currentRuntime: () -> Boolean,
    language: RavenLanguage,
    setResult: (DeviceLinkSourceResult.Current?) -> Unit,
    setError: (String?) -> Unit,
    result: DeviceLinkSourceResult
) {
    if (!currentRuntime()) {
        return
    }
    when (result) {
        is DeviceLinkSourceResult.Current -> {
            setResult(result)
            setError(null)
        }
        is DeviceLinkSourceResult.Failure ->
            setError(deviceLinkFailure(result.code, language))
        is DeviceLinkSourceResult.OutcomeUnknown ->
            setError(deviceLinkFailure(result.code, language))
    }
}

/**
 * Unlike the source side, every result is stored, including failures. The confirmation is set or
 * cleared per case, so a Failure leaves the last proof code in place and targetScope keeps using
 * it.
 */
private suspend fun showTargetResult(
    currentRuntime: () -> Boolean,
    language: RavenLanguage,
    result: DeviceLinkTargetResult,
    setResult: (DeviceLinkTargetResult) -> Unit,
    setConfirmation: (DeviceLinkTargetResult.AwaitingApproval?) -> Unit,
    setError: (String?) -> Unit,
    onLinked: State<suspend (String, Int) -> Boolean>,
    setNotice: (String?) -> Unit
) {
    if (!currentRuntime()) {
        return
    }
    setResult(result)
    when (result) {
        // Nothing pending clears any earlier proof code.
        DeviceLinkTargetResult.NoPending -> {
            setConfirmation(null)
            setError(null)
        }
        is DeviceLinkTargetResult.AwaitingApproval -> {
            setConfirmation(result)
            setError(null)
        }
        is DeviceLinkTargetResult.Approved -> {
            // An Approved result is re-expressed as AwaitingApproval, built from its scope and key
            // hash. The same proof code and countdown keep showing and canComplete stays true
            // until expiry.
            setConfirmation(
                DeviceLinkTargetResult.AwaitingApproval(
                    scope = result.scope,
                    targetPublicKeySha256 = result.targetPublicKeySha256,
                    confirmation = DeviceLinkConfirmation(
                        linkId = result.scope.linkId,
                        targetPublicKeySha256 = result.targetPublicKeySha256
                    )
                )
            )
            setError(null)
        }
        is DeviceLinkTargetResult.Linked -> {
            setError(null)
            // Suspends until the profile is activated; a false return means the sign-in was saved
            // but the account screen did not open.
            val saved = onLinked.value(result.accountId, result.deviceId)
            if (!saved && currentRuntime()) {
                setNotice(linkedRestartMessage(language))
            }
        }
        is DeviceLinkTargetResult.Failure -> setError(deviceLinkFailure(result.code, language))
        is DeviceLinkTargetResult.OutcomeUnknown ->
            setError(deviceLinkFailure(result.code, language))
    }
}

/**
 * Shown whenever onLinked returns false, both at start-up and after completing.
 */
internal fun linkedRestartMessage(language: RavenLanguage): String =
    if (language == RavenLanguage.UKRAINIAN) {
        "Вхід збережено, але екран акаунта не відкрився. Перезапустіть RAVEN або повторіть " +
            "завершення. Дані збережено."
    } else {
        "Sign-in is saved, but the account screen could not open. Restart RAVEN or retry finishing. Your data is retained."
    }

/**
 * Maps each link state to a status line. The when is the return value, so every state needs its
 * own branch here.
 */
private fun deviceLinkStage(state: DeviceLinkState, language: RavenLanguage): String {
    val ukrainian = language == RavenLanguage.UKRAINIAN
    return when (state) {
        DeviceLinkState.CREATED -> {
            if (ukrainian) "Очікуємо перевірку нового телефону."
            else "Waiting for the new phone's verification."
        }
        DeviceLinkState.PROVED -> {
            if (ukrainian) {
                "Новий телефон перевірено сервером. Звірте його код перед підтвердженням."
            } else {
                "The server verified the new phone. Match its code before approving."
            }
        }
        DeviceLinkState.APPROVED -> {
            if (ukrainian) {
                "Підтверджено. Завершіть підключення на новому телефоні."
            } else {
                "Approved. Finish linking on the new phone."
            }
        }
        DeviceLinkState.COMMITTED -> {
            if (ukrainian) {
                "Новий телефон підключено. Перенесіть архів історії окремо."
            } else {
                "New phone connected. Transfer the history archive separately."
            }
        }
        DeviceLinkState.ABORTED -> {
            if (ukrainian) "Це підключення скасовано." else "This link was cancelled."
        }
    }
}

/**
 * Turns a failure code into user text. Several codes share one message. Any code not listed,
 * including the local "DEVICE_LINK_LOCAL_STATE", gets the text in the else branch.
 */
private fun deviceLinkFailure(code: String, language: RavenLanguage): String {
    val ukrainian = language == RavenLanguage.UKRAINIAN
    return when (code) {
        "DEVICE_LINK_ALREADY_PENDING" ->
            if (ukrainian) {
                "На цьому телефоні вже є незавершене підключення. Продовжіть його перевірку."
            } else {
                "This phone already has an unfinished link. Resume that verification."
            }
        "DEVICE_LINK_INVALID_TRANSCRIPT" ->
            if (ukrainian) {
                "Це не коректний код підключення для цього сервера. Перевірте код зі старого телефону."
            } else {
                "This is not a valid linking code for this server. Check the code from the old phone."
            }
        "DEVICE_LINK_CONFIRMATION_MISMATCH" ->
            if (ukrainian) {
                "Коди телефонів не збігаються. Підключення не підтверджено."
            } else {
                "The phones' codes do not match. The link was not approved."
            }
        "DEVICE_LINK_EXPIRED" ->
            if (ukrainian) {
                "Час дії коду минув. Не видаляйте незавершену перевірку на новому телефоні: старий телефон має перевірити список пристроїв."
            } else {
                "The code expired. Retain the unfinished verification on the new phone; review the device list on the old phone."
            }
        "INVALID_DEVICE_LINK" ->
            if (ukrainian) {
                "Це не коректний код підключення для цього сервера. Перевірте код зі старого телефону."
            } else {
                "This is not a valid linking code for this server. Check the code from the old phone."
            }
        "DEVICE_LINK_CALL_IN_PROGRESS" ->
            if (ukrainian) {
                "Завершіть дзвінок перед підключенням телефону."
            } else {
                "End the call before linking a phone."
            }
        "DEVICE_LINK_AUTH_REQUIRED", "AUTH_REQUIRED" ->
            if (ukrainian) {
                "Сервер не підтвердив доступ старого телефону. Відновіть підключення до акаунта перед переносом."
            } else {
                "The server did not authorize the old phone. Restore its account connection before transferring."
            }
        "DEVICE_LINK_ATTESTATION_REJECTED", "DEVICE_LINK_ORPHAN_KEY" ->
            if (ukrainian) {
                "Не вдалося підтвердити захищений ключ цього телефону. Збережені ключі та дані не змінено."
            } else {
                "This phone's protected key could not be verified. Existing keys and data were retained."
            }
        "DEVICE_LINK_APPROVAL_REQUIRED" ->
            if (ukrainian) {
                "Спочатку підтвердьте код нового телефону на старому."
            } else {
                "Approve the new phone's code on the old phone first."
            }
        "DEVICE_LINK_DIRECTORY_CHANGED", "DEVICE_LINK_CONFLICT" ->
            if (ukrainian) {
                "Список пристроїв змінився або відповідь потребує перевірки. Оновіть стан на старому телефоні."
            } else {
                "The device list changed or the response needs review. Refresh the state on the old phone."
            }
        "DEVICE_LINK_PROTOCOL_UNAVAILABLE", "DEVICE_LINK_UNAVAILABLE" ->
            if (ukrainian) {
                "Сервер ще не підтримує безпечне підключення нового телефону або тимчасово недоступний."
            } else {
                "The server does not yet support secure phone linking, or it is temporarily unavailable."
            }
        "RATE_LIMITED", "DEVICE_LINK_LIMIT" ->
            if (ukrainian) {
                "Забагато спроб. Зачекайте завершення дії попередніх кодів."
            } else {
                "Too many attempts. Wait for the earlier codes to expire."
            }
        else -> {
            // Tells the user to retry rather than start over, which fits codes whose outcome is
            // unknown.
            if (ukrainian) {
                "Відповідь не підтверджена. Збережену перевірку залишено; повторіть запит без створення нового акаунта."
            } else {
                "The result could not be confirmed. Your saved verification is retained; retry without creating a new account."
            }
        }
    }
}
