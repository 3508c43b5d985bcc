/*
 * Wraps a chat screen in a camera-driven privacy cover and provides a static card describing the
 * feature. CameraShieldHost turns lifecycle state, camera permission, display rotation, screen
 * size and the caller's suspended flag into effect keys; when any of them changes, analysis is
 * torn down and, if every condition holds, a new CameraShieldAnalyzer is started with a listener
 * that shares the policy and the counters. The ShieldPolicy instance holds the cover decision, but
 * it is not snapshot state, so every call that changes it is followed by a bump of
 * mutationVersion, which composition reads. A 100 ms loop feeds the policy the clock. While the
 * chat is hidden it is neither drawn nor exposed to accessibility, and a black cover offers
 * permission, retry, reveal and back actions.
 */
package com.taltavex.core.camerashield

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.taltavex.core.designsystem.RavenChatShieldControl
import com.taltavex.core.designsystem.LocalRavenChatCovered
import com.taltavex.core.designsystem.LocalRavenChatShieldControl
import com.taltavex.core.designsystem.RavenColors
import com.taltavex.core.designsystem.ravenText
import kotlinx.coroutines.delay

/**
 * Static settings card with no state or callbacks; it only shows the shield icon, a bold localized
 * status title and a fixed explanatory line.
 */
@Composable
fun CameraShieldSettingsCard() {
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("camera-shield-settings"),
        shape = RoundedCornerShape(24.dp),
        color = RavenColors.surface,
    ) {
        Column(Modifier.padding(20.dp)) {
            Icon(
                Icons.Outlined.Shield,
                null,
                tint = RavenColors.accent,
                modifier = Modifier.size(48.dp),
            )
            Spacer(Modifier.height(16.dp))
            Text(
                ravenText(
                    "ПЕРЕПИСКА ЗАХИЩЕНА",
                    "ПЕРЕПИСКА ЗАЩИЩЕНА",
                    "CHAT PROTECTED",
                ),
                color = RavenColors.text,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Тест показує, що перемикач бере участь у просторовому аналізі. Перед відкриттям переписки використовуйте повну перевірку з камерою.",
                color = RavenColors.muted,
            )
        }
    }
}

/**
 * chatIdentity being null means the chat is unprotected: nothing is ever hidden, no analyzer
 * starts, and no shield control is provided. suspended lets the caller pause analysis and force
 * the cover without leaving the screen. content stays composed at all times and is only hidden
 * visually and semantically.
 */
@Composable
fun CameraShieldHost(
    chatIdentity: Any?,
    suspended: Boolean,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val view = LocalView.current
    val configuration = LocalConfiguration.current

    // Seeded from the view's current display, falling back to 0 when the view has no display yet.
    // The listener below keeps it current, so a rotation changes analysisIdentity and restarts
    // analysis.
    val displayRotation = remember { mutableIntStateOf(view.display?.rotation ?: 0) }
    DisposableEffect(view) {
        val displayManager = context.getSystemService(DisplayManager::class.java)
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) = Unit

            override fun onDisplayRemoved(displayId: Int) = Unit

            // The displayId is not filtered, so a change on any display re-reads this view's
            // rotation; a redundant write of the same value triggers nothing.
            override fun onDisplayChanged(displayId: Int) {
                displayRotation.intValue = view.display?.rotation ?: 0
            }
        }
        // Delivered on the main looper, so the state write happens on the main thread like the
        // other state writes here.
        displayManager.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        onDispose {
            displayManager.unregisterDisplayListener(listener)
        }
    }

    // A single policy for the host's lifetime, not keyed on chatIdentity; a chat switch reaches it
    // only through stopAnalysis and begin in the start effect.
    val policy = remember { ShieldPolicy() }
    // A pure invalidation counter, incremented after every policy mutation so that the read in
    // composition recomposes and re-evaluates hidden, the reason text and the reveal button.
    val mutationVersion = remember { mutableIntStateOf(0) }
    // Keyed on the lifecycle owner and starts false, so nothing runs and a protected chat stays
    // covered until ON_RESUME arrives. addObserver replays events up to the current state, so an
    // already-resumed owner still delivers ON_RESUME.
    val areCameraResourcesResumed = remember(lifecycleOwner) { mutableStateOf(false) }
    // Bumped only to force the start effect to rerun with otherwise unchanged keys: on each
    // resume, after a permission result, and from the Retry button.
    val resumptionTick = remember { mutableIntStateOf(0) }
    val hasPermission = remember {
        mutableStateOf(
            context.checkSelfPermission(Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Holds the analysisIdentity the current analyzer was started for, or null when none is
    // running; a mismatch with the live identity keeps the chat hidden.
    val runningIdentity = remember { mutableStateOf<Any?>(null) }
    val analyzer = remember { mutableStateOf<CameraShieldAnalyzer?>(null) }
    // Incremented on every stop. The start effect captures it after its own stop, so it matches
    // the live value only while that analyzer remains current. Example: live 4, stop makes it 5,
    // the listener gets 5, and the next stop makes it 6.
    val analysisGeneration = remember { mutableLongStateOf(0L) }
    val isProtectedChat = chatIdentity != null
    // Any change in chat, screen size in dp, or rotation yields a new Triple, which is an effect
    // key; for example, rotating from 0 to 1 restarts analysis even for the same chat.
    val analysisIdentity = chatIdentity?.let {
        Triple(
            it,
            configuration.screenWidthDp to configuration.screenHeightDp,
            displayRotation.intValue,
        )
    }

    // The generation is bumped before the analyzer is closed, so anything already holding the old
    // generation is outdated before teardown begins. Clearing runningIdentity makes hidden true
    // for a protected chat until a restart. Calling it with nothing running still resets the
    // policy and bumps the version.
    fun stopAnalysis(reason: ShieldPolicy.Reason) {
        analysisGeneration.longValue += 1L
        analyzer.value?.close()
        analyzer.value = null
        runningIdentity.value = null
        policy.stop(reason)
        mutationVersion.intValue += 1
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasPermission.value = granted
        // Bumped even when the result equals the current value, so a repeated grant still restarts
        // analysis.
        resumptionTick.intValue += 1
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // Rechecked on every resume because permission can change in system settings
                    // while the screen is paused.
                    hasPermission.value =
                        context.checkSelfPermission(Manifest.permission.CAMERA) ==
                            PackageManager.PERMISSION_GRANTED
                    areCameraResourcesResumed.value = true
                    resumptionTick.intValue += 1
                }
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP,
                -> {
                    // Marking resources as not resumed hides the chat immediately and ends the
                    // tick loop, independently of the stop that follows.
                    areCameraResourcesResumed.value = false
                    stopAnalysis(ShieldPolicy.Reason.STOPPED)
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Removing the observer alone would leave an analyzer running, so the observer is
            // detached and analysis stopped when the lifecycle owner goes away.
            stopAnalysis(ShieldPolicy.Reason.STOPPED)
        }
    }

    DisposableEffect(
        analysisIdentity,
        suspended,
        areCameraResourcesResumed.value,
        hasPermission.value,
        resumptionTick.intValue,
    ) {
        // Runs after the previous run's onDispose stop, so every start begins from a stopped
        // policy and an advanced generation.
        stopAnalysis(ShieldPolicy.Reason.STOPPED)
        // All four conditions are required; if any fails, the effect leaves analysis stopped, and
        // because runningIdentity is null a protected chat stays hidden.
        if (isProtectedChat && !suspended && areCameraResourcesResumed.value && hasPermission.value) {
            policy.begin()
            val startedIdentity = analysisIdentity
            runningIdentity.value = startedIdentity
            mutationVersion.intValue += 1
            // Read after the stop above, so it equals the live counter at start.
            val generation = analysisGeneration.longValue
            // Maps Surface rotation constants to degrees, e.g. 1 (ROTATION_90) becomes 90; unknown
            // values fall back to 0.
            val rotation = when (displayRotation.intValue) {
                1 -> 90
                2 -> 180
                3 -> 270
                else -> 0
            }
            // The listener shares the policy and all counters and holders with this composable,
            // together with the generation captured for this start.
            analyzer.value = CameraShieldAnalyzer(
                context,
                rotation,
                ShieldFrameListener(
                    token = generation,
                    policy = policy,
                    generation = analysisGeneration,
                    revision = mutationVersion,
                    analyzer = analyzer,
                    runningIdentity = runningIdentity,
                ),
            )
        }
        onDispose {
            stopAnalysis(ShieldPolicy.Reason.STOPPED)
        }
    }

    // Restarts when protection or the resume state changes. The loop also rechecks the resume
    // state on each pass, so it ends once the screen pauses. Each pass advances the policy with
    // the monotonic clock and forces recomposition about ten times per second.
    LaunchedEffect(isProtectedChat, areCameraResourcesResumed.value) {
        while (isProtectedChat && areCameraResourcesResumed.value) {
            policy.tick(SystemClock.elapsedRealtime())
            mutationVersion.intValue += 1
            delay(100)
        }
    }

    // Read so that policy changes trigger recomposition.
    mutationVersion.intValue
    // Any single condition covers a protected chat. An identity mismatch covers the frame in which
    // the rotation, size or chat changes, before the effect restarts analysis with the new
    // identity.
    val hidden = isProtectedChat && (
        suspended ||
            !areCameraResourcesResumed.value ||
            runningIdentity.value != analysisIdentity ||
            policy.hidden()
        )
    // Provided downstream only for protected chats. cover() hides through the policy.
    // releaseForCall() stops analysis, which leaves runningIdentity null and the chat covered
    // until an effect key changes.
    val controller = remember(isProtectedChat) {
        object : RavenChatShieldControl {
            override fun cover() {
                policy.cover()
                mutationVersion.intValue += 1
            }

            override fun releaseForCall() {
                stopAnalysis(ShieldPolicy.Reason.STOPPED)
            }
        }
    }
    val focusManager = LocalFocusManager.current
    val textToolbar = LocalTextToolbar.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // When the cover appears, focus, the text selection toolbar and the keyboard are dismissed, so
    // no editor or selection UI for the hidden chat remains on screen.
    LaunchedEffect(hidden) {
        if (hidden) {
            focusManager.clearFocus(force = true)
            textToolbar.hide()
            keyboardController?.hide()
        }
    }

    CompositionLocalProvider(
        LocalRavenChatCovered provides hidden,
        LocalRavenChatShieldControl provides if (isProtectedChat) controller else null,
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Box(
                Modifier.fillMaxSize()
                    .drawWithContent {
                        // Skipping drawContent hides the chat's pixels while its composition and
                        // state stay alive, so revealing it restores the same screen.
                        if (!hidden) drawContent()
                    }
                    .then(
                        if (hidden) {
                            // Removes the chat's semantics tree so accessibility services cannot
                            // read it while covered.
                            Modifier.clearAndSetSemantics { }
                        } else {
                            Modifier
                        },
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                content()
            }
            if (hidden) {
                // The empty clickable consumes touches so they do not reach the undrawn chat
                // underneath.
                Surface(
                    modifier = Modifier.fillMaxSize().clickable {}.testTag("camera-shield-cover"),
                    color = Color.Black,
                ) {
                    // Scrolls and respects system bars and the IME, so all actions stay reachable
                    // on small or split screens.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .systemBarsPadding()
                            .imePadding()
                            .verticalScroll(rememberScrollState())
                            .padding(28.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            Icons.Outlined.Shield,
                            null,
                            tint = RavenColors.accent,
                            modifier = Modifier.size(48.dp),
                        )
                        Spacer(Modifier.height(16.dp))
                        Text(
                            ravenText(
                                "ПЕРЕПИСКУ ПРИХОВАНО",
                                "ПЕРЕПИСКА СКРЫТА",
                                "CHAT COVERED",
                            ),
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(12.dp))
                        // Priority order: missing permission, then suspension, then the policy's
                        // own reason.
                        Text(
                            when {
                                !hasPermission.value -> ravenText(
                                    "Для аналізу потрібен дозвіл камери.",
                                    "Для анализа нужно разрешение камеры.",
                                    "Camera permission is needed for analysis.",
                                )
                                suspended -> ravenText(
                                    "Аналіз призупинено.",
                                    "Анализ приостановлен.",
                                    "Analysis paused.",
                                )
                                else -> shieldReason(policy.reason())
                            },
                        )
                        Spacer(Modifier.height(20.dp))
                        if (!hasPermission.value) {
                            Text(
                                ravenText(
                                    "Захист чату обов’язковий. Для відкриття потрібен доступ до камери.",
                                    "Защита чата обязательна. Для открытия нужен доступ к камере.",
                                    "Chat protection is required. Camera permission is needed to open the chat.",
                                ),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Button(
                                onClick = {
                                    permissionLauncher.launch(Manifest.permission.CAMERA)
                                },
                                modifier = Modifier.testTag("camera-shield-permission"),
                            ) { Text(ravenText("Надати доступ", "Дать доступ", "Grant access")) }
                            // Opens this app's system settings page; on return, ON_RESUME rechecks
                            // the permission and restarts analysis.
                            TextButton(
                                onClick = {
                                    context.startActivity(
                                        Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:${context.packageName}"),
                                        ),
                                    )
                                },
                                modifier = Modifier.testTag("camera-shield-permission-settings"),
                            ) {
                                Text(
                                    ravenText(
                                        "Відкрити налаштування",
                                        "Открыть настройки",
                                        "Open settings",
                                    ),
                                )
                            }
                        } else {
                            // Shown only when permission is granted, the screen is resumed and not
                            // suspended, yet the policy is not active; bumping the tick reruns the
                            // start effect.
                            if (!policy.active() && !suspended && areCameraResourcesResumed.value) {
                                Button(
                                    onClick = { resumptionTick.intValue += 1 },
                                    modifier = Modifier.testTag("camera-shield-retry"),
                                ) { Text(ravenText("Повторити", "Повторить", "Retry")) }
                            }
                        }
                        // The enabled state is evaluated at composition time; the tick loop's
                        // version bumps re-evaluate mayReveal as the clock advances. It also
                        // requires the running analyzer to match the current identity, so a stale
                        // analyzer cannot enable reveal.
                        Button(
                            onClick = {
                                policy.reveal(SystemClock.elapsedRealtime())
                                mutationVersion.intValue += 1
                            },
                            modifier = Modifier.testTag("camera-shield-reveal"),
                            enabled = !suspended && areCameraResourcesResumed.value &&
                                runningIdentity.value == analysisIdentity &&
                                policy.mayReveal(SystemClock.elapsedRealtime()),
                        ) {
                            Text(
                                ravenText(
                                    "Відкрити приватний чат",
                                    "Открыть приватный чат",
                                    "Reveal private chat",
                                ),
                            )
                        }
                        TextButton(onClick = onBack) {
                            Text(ravenText("Назад", "Назад", "Back"))
                        }
                        Spacer(Modifier.height(12.dp))
                        // States the limits of detection: only phones or multiple faces in the
                        // camera's view.
                        Text(
                            ravenText(
                                "Камера помічає телефон або кілька облич, а не факт зйомки чи читання. Поза полем зору захист не діє.",
                                "Камера замечает телефон или несколько лиц, а не факт съёмки или чтения. За пределами обзора защита не действует.",
                                "Detects phones or multiple faces, not recording or reading. People outside the camera view cannot be detected.",
                            ),
                            color = RavenColors.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Maps a policy reason to a localized cover message; any reason without its own branch, including
 * STOPPED, falls to the generic checking text.
 */
@Composable
private fun shieldReason(reason: ShieldPolicy.Reason): String =
    when (reason) {
        ShieldPolicy.Reason.CHECKING_FACES ->
            ravenText(
                "Перевіряємо кілька облич у кадрі…",
                "Проверяем несколько лиц в кадре…",
                "Checking multiple faces in view…",
            )
        ShieldPolicy.Reason.MULTIPLE_FACES ->
            ravenText(
                "У кадрі кілька облич. Переписку приховано.",
                "В кадре несколько лиц. Переписка скрыта.",
                "Multiple faces in view. Chat covered.",
            )
        ShieldPolicy.Reason.CHECKING_PHONE ->
            ravenText(
                "Перевіряємо можливий телефон. Зачекайте на чистий кадр.",
                "Проверяем возможный телефон. Дождитесь чистого кадра.",
                "Checking a possible phone. Wait for a clear view.",
            )
        ShieldPolicy.Reason.PHONE ->
            ravenText(
                "Телефон у кадрі. Переписку приховано.",
                "Телефон в кадре. Переписка скрыта.",
                "Phone in view. Chat covered.",
            )
        ShieldPolicy.Reason.CLEAR ->
            ravenText(
                "Телефон або друге обличчя не виявлено. Відкрийте переписку своєю кнопкою.",
                "Телефон или второе лицо не обнаружены. Откройте переписку своей кнопкой.",
                "No phone or second face detected. Reveal the chat manually.",
            )
        ShieldPolicy.Reason.STALE ->
            ravenText(
                "Аналіз затримується. Переписку приховано.",
                "Анализ задерживается. Переписка скрыта.",
                "Analysis delayed. Chat covered.",
            )
        ShieldPolicy.Reason.MANUAL ->
            ravenText(
                "Переписку приховано вручну.",
                "Переписка скрыта вручную.",
                "Chat covered manually.",
            )
        // Paired with the Retry button, which appears when the policy is no longer active.
        ShieldPolicy.Reason.ERROR ->
            ravenText(
                "Камера чи аналіз недоступні. Спробуйте ще раз.",
                "Камера или анализ недоступны. Попробуйте ещё раз.",
                "Camera or analysis unavailable. Please retry.",
            )
        else ->
            ravenText(
                "Перевіряємо область перед екраном…",
                "Проверяем область перед экраном…",
                "Checking the area in front of the screen…",
            )
    }

/**
 * The shared stop of one analysis session, as CameraShieldHost's stopAnalysis does it: the
 * generation moves on before the analyzer closes, so its late frames are ignored, and the policy
 * ends covered with the given reason.
 */
internal fun stopShield(
    policy: ShieldPolicy,
    generation: MutableLongState,
    analyzer: MutableState<CameraShieldAnalyzer?>,
    runningIdentity: MutableState<Any?>,
    revision: MutableIntState,
    reason: ShieldPolicy.Reason,
) {
    generation.longValue += 1L
    analyzer.value?.close()
    analyzer.value = null
    runningIdentity.value = null
    policy.stop(reason)
    revision.intValue += 1
}
