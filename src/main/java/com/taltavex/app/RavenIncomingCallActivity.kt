/*
 * Shows an incoming-call screen over the lock screen, but only for intents whose nonce matches a
 * live incoming-surface lease or the surface already on screen. The admitted surface and the
 * answer and decline markers are kept in the IncomingCallScreenState view model, so they persist
 * across activity recreation. The composed UI renders RavenCallUiHost only while the ready runtime
 * is the same instance the surface belongs to, and closes the activity otherwise. An answer intent
 * raises a pending flag that the host consumes, and a decline intent starts an asynchronous
 * decline that finishes the screen once the surface is gone.
 */
package com.taltavex.app

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.taltavex.core.designsystem.LocalRavenLanguage
import com.taltavex.core.designsystem.RavenTheme
import kotlinx.coroutines.launch

class RavenIncomingCallActivity : ComponentActivity() {
    private val applicationHost: RavenApplication get() = application as RavenApplication
    private val screen by lazy { ViewModelProvider(this)[IncomingCallScreenState::class.java] }
    private val callUi by lazy {
        ViewModelProvider(this, RavenCallUiViewModel.Factory(applicationHost.callUiRuntimes))[RavenCallUiViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SECURE or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        )
        // Admission runs before the lock-screen and wake flags, so a rejected launch never turns
        // the screen on.
        if (!admit(intent)) return
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        setContent {
            RavenTheme {
            CompositionLocalProvider(LocalRavenLanguage provides RavenUiLanguage.read(this)) {
                val surface = screen.surface
                val state = applicationHost.runtimeState.value
                val runtime = (state as? RavenRuntimeState.Ready)?.runtime
                // Keyed on both values, so a change of surface, a runtime restart or the state
                // leaving Ready finishes the activity.
                LaunchedEffect(surface, runtime) {
                    if (surface == null || runtime !== surface.runtimeIdentity) finish()
                }
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Uses reference identity, so a replacement runtime never renders a surface
                    // bound to the previous instance.
                    if (surface != null && runtime !== null && runtime === surface.runtimeIdentity) {
                        RavenCallUiHost(
                            binding = CallUiPresentationBinding(
                                identity = runtime,
                                runtime = runtime,
                            ),
                            callUi = callUi,
                            incomingSurface = surface,
                            answerPending = screen.answerPending,
                            onAnswerConsumed = { screen.answerPending = false },
                            onIncomingActionFinished = ::finish,
                        ) {}
                    }
                }
            }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A rejected intent keeps the current intent, and admit finishes the activity only when no
        // surface is on screen.
        if (admit(intent)) setIntent(intent)
    }

    // Accepts the intent only if its nonce matches the live lease or the surface already shown.
    private fun admit(incoming: Intent?): Boolean {
        val nonce = IncomingCallSurfaceIntents.nonce(incoming)
        val live = applicationHost.incomingSurfaceLeases.value?.takeIf { it.nonce == nonce }
        // Falling back to the shown surface lets a repeated intent keep the screen after its lease
        // ends, but answer and decline are then ignored because both require live.
        val surface = live ?: screen.surface?.takeIf { nonce != null && it.nonce == nonce }
        if (surface == null) {
            if (screen.surface == null) finish()
            return false
        }
        screen.surface = surface
        // Answer and decline each act once per nonce, so a redelivered intent with nonce N does
        // nothing after the first.
        if (incoming?.action == IncomingCallSurfaceIntents.ANSWER_ACTION &&
            live != null && screen.answeredNonce != nonce
        ) {
            screen.answeredNonce = nonce
            screen.answerPending = true
        }
        if (incoming?.action == IncomingCallSurfaceIntents.DECLINE_ACTION &&
            live != null && screen.declinedNonce != nonce
        ) {
            screen.declinedNonce = nonce
            lifecycleScope.launch {
                val removed = applicationHost.declineIncomingSurface(surface.nonce).await()
                // A surface replaced while awaiting makes this result stale, so it is ignored.
                if (screen.surface !== surface) return@launch
                if (removed) {
                    finish()
                } else if (applicationHost.resolveIncomingSurface(surface.nonce) == null) {
                    finish()
                }
            }
        }
        return true
    }
}
