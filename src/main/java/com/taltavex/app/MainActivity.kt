/*
 * Hosts the app's Compose UI behind an app-lock gate, showing either the lock screen or the main
 * content according to the lock view model's state. Authentication runs through BiometricPrompt on
 * Android 11 and later, or through the device-credential confirmation screen on older versions,
 * and each outcome is reported to the lock view model against the request that started it.
 * Lifecycle callbacks report foreground and background to the lock model and cancel a pending
 * native prompt on real stops. A conversation id from a notification intent stays pending until
 * the content consumes it, and the automatic notification-permission request is tried at most once
 * per activity, including across recreation.
 */
package com.taltavex.app

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.designsystem.RavenTheme
import com.taltavex.core.security.AppLockAuthenticationPurpose
import com.taltavex.core.security.AppLockAuthenticationRequest
import com.taltavex.core.security.AppLockFailure
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Built lazily on first use with the default Android view-model factory, so it survives
     * configuration changes together with its lock state.
     */
    private val appLock: RavenAppLockViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        )[RavenAppLockViewModel::class.java]
    }
    /**
     * Uses a factory fed with the runtimes held by the application, so the view model works on
     * those shared runtimes.
     */
    private val callUi: RavenCallUiViewModel by lazy {
        val runtimes = (application as RavenApplication).callUiRuntimes
        ViewModelProvider(
            this,
            RavenCallUiViewModel.Factory(runtimes)
        )[RavenCallUiViewModel::class.java]
    }
    /**
     * Compose state, so assigning it from onNewIntent recomposes the content and hands RavenApp
     * the new id; null means nothing is pending.
     */
    private val requestedConversation = mutableStateOf<String?>(null)
    /**
     * Saved and restored with the instance state so recreation does not start a second automatic
     * request.
     */
    private var notificationRequestAttempted = false
    /**
     * Handle and request of the BiometricPrompt in flight; callbacks compare against nativeRequest
     * to tell whether they still belong to the current prompt.
     */
    private var nativeCancellation: CancellationSignal? = null
    private var nativeRequest: AppLockAuthenticationRequest? = null
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED.
     */
    private val deviceCredential: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val request = appLock.credentialRequest ?: return@registerForActivityResult
        // The request lives in the view model, so a result arriving after recreation can still be
        // matched; with no request pending the result is dropped.
        appLock.credentialRequest = null
        appLock.credentialCompletion = request to (result.resultCode == Activity.RESULT_OK)
        // The completion is only consumed once the activity is resumed; otherwise onPostResume
        // consumes it.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            appLock.consumeCredentialCompletion()
        }
    }
    /**
     * The grant result is not used; the dialog is only offered.
     */
    private val notificationPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notificationRequestAttempted =
            savedInstanceState?.getBoolean("raven.notificationPermissionAsked") == true
        // After recreation the pending id comes from saved state; on a fresh start it is read from
        // the launching intent.
        requestedConversation.value = if (savedInstanceState != null) {
            savedInstanceState.getString("raven.pendingConversation")
        } else {
            conversationFromNotification(intent)
        }
        enableEdgeToEdge()
        // FLAG_SECURE keeps the window out of screenshots and the recents thumbnail.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        (application as RavenApplication).ensureRuntime()
        setContent {
            RavenTheme {
                val visual = appLock.state
                val contentState = rememberSaveableStateHolder()
                // Restarts whenever locked or foreground changes, and asks only when unlocked and
                // in the foreground.
                LaunchedEffect(visual.locked, visual.foreground) {
                    if (!visual.locked && visual.foreground) requestNotificationPermission()
                }
                if (visual.locked) {
                    RavenAppLockScreen(
                        state = visual,
                        language = currentLanguage(),
                        onUnlock = { requestAppAuthentication(AppLockAuthenticationPurpose.UNLOCK) }
                    )
                } else {
                    // The fixed key lets the holder save the content's state when locking removes
                    // it from composition and restore it after unlock.
                    contentState.SaveableStateProvider("raven-private-content") {
                        val pendingConversation = requestedConversation.value
                        val lockManager = getSystemService(KeyguardManager::class.java)
                        // A missing KeyguardManager counts as no secure device lock.
                        val hasSecureDeviceLock = lockManager?.isDeviceSecure == true
                        RavenApp(
                            callUi = callUi,
                            pendingConversation = pendingConversation,
                            onPendingConversationConsumed = { requestedConversation.value = null },
                            appLock = visual,
                            secureDeviceAuthenticationAvailable = hasSecureDeviceLock,
                            onAppLockSelected = { enable ->
                                requestAppAuthentication(
                                    if (enable) AppLockAuthenticationPurpose.ENABLE
                                    else AppLockAuthenticationPurpose.DISABLE
                                )
                            }
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the notification that just
        // arrived.
        setIntent(intent)
        requestedConversation.value = conversationFromNotification(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("raven.pendingConversation", requestedConversation.value)
        outState.putBoolean("raven.notificationPermissionAsked", notificationRequestAttempted)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        appLock.onForeground()
    }

    override fun onPostResume() {
        super.onPostResume()
        appLock.consumeCredentialCompletion()
    }

    override fun onStop() {
        // Skipped during configuration changes, so a rotation neither backgrounds the lock nor
        // cancels a prompt. The flag passed tells the lock model a device-credential request is
        // outstanding, as when the stop came from launching the confirmation screen.
        if (!isChangingConfigurations) {
            appLock.onBackground(appLock.credentialRequest != null)
            nativeCancellation?.cancel()
            nativeCancellation = null
            nativeRequest = null
        }
        super.onStop()
    }

    override fun onDestroy() {
        // A destroy after a configuration change skips the cleanup in onStop, so a prompt owned by
        // this instance is reported as cancelled here.
        nativeRequest?.let { appLock.failed(it, AppLockFailure.AUTHENTICATION_CANCELLED) }
        nativeCancellation?.cancel()
        nativeCancellation = null
        nativeRequest = null
        super.onDestroy()
    }

    private fun currentLanguage(): RavenLanguage = RavenUiLanguage.read(this)

    @Suppress("DEPRECATION")
    private fun requestAppAuthentication(purpose: AppLockAuthenticationPurpose) {
        // Only one authentication at a time: an outstanding credential request or an unconsumed
        // completion blocks a new one.
        if (appLock.credentialRequest != null || appLock.credentialCompletion != null) return
        val secure = getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true
        // The view model may refuse to start, returning null, and then nothing is shown.
        val request = appLock.begin(purpose, secure) ?: return
        // Any earlier prompt is cancelled first; its late callbacks fail the identity check below
        // and leave the new fields alone.
        nativeCancellation?.cancel()
        nativeCancellation = null
        nativeRequest = null
        val language = currentLanguage()
        val title = appLockText(language, "Розблокування RAVEN", "Разблокировка RAVEN", "Unlock RAVEN")
        val subtitle = appLockText(language, "Підтвердьте особу", "Подтвердите личность", "Confirm your identity")
        try {
            // From Android 11 the prompt can allow strong biometrics or the device credential in
            // one dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val cancellation = CancellationSignal()
                nativeCancellation = cancellation
                nativeRequest = request
                val prompt = BiometricPrompt.Builder(this)
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG or
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    )
                    .build()
                prompt.authenticate(
                    cancellation,
                    mainExecutor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(
                            result: BiometricPrompt.AuthenticationResult
                        ) {
                            // Fields are cleared only if they still refer to this request, so a
                            // stale callback cannot wipe a newer prompt's handle.
                            if (nativeRequest == request) {
                                nativeRequest = null
                                nativeCancellation = null
                            }
                            appLock.succeeded(request)
                        }

                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            if (nativeRequest == request) {
                                nativeRequest = null
                                nativeCancellation = null
                            }
                            appLock.failed(
                                request,
                                when (errorCode) {
                                    // System or user cancellation maps to
                                    // AUTHENTICATION_CANCELLED; every other error code maps to
                                    // AUTHENTICATION_UNAVAILABLE.
                                    BiometricPrompt.BIOMETRIC_ERROR_CANCELED,
                                    BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED ->
                                        AppLockFailure.AUTHENTICATION_CANCELLED
                                    else -> AppLockFailure.AUTHENTICATION_UNAVAILABLE
                                }
                            )
                        }
                    }
                )
            } else {
                // The intent is null when no secure lock is set, which is reported as
                // DEVICE_LOCK_REQUIRED.
                val intent = getSystemService(KeyguardManager::class.java)
                    ?.createConfirmDeviceCredentialIntent(title, subtitle)
                if (intent == null) {
                    appLock.failed(request, AppLockFailure.DEVICE_LOCK_REQUIRED)
                } else {
                    // Stored before launch so the result callback can match it.
                    appLock.credentialRequest = request
                    deviceCredential.launch(intent)
                }
            }
        } catch (_: Exception) {
            // Any exception while building, authenticating or launching undoes the partial state
            // and reports the request as unavailable.
            appLock.credentialRequest = null
            appLock.failed(request, AppLockFailure.AUTHENTICATION_UNAVAILABLE)
            nativeCancellation?.cancel()
            nativeCancellation = null
            nativeRequest = null
        }
    }

    private fun conversationFromNotification(intent: Intent?): String? {
        // Accepts ids that are non-blank and at most 512 characters; a blank or 600-character
        // value becomes null.
        val value = intent?.getStringExtra("ravenConversationId")
            ?.takeIf { it.isNotBlank() && it.length <= 512 }
        // Removing the extra keeps the same intent from delivering the id a second time.
        intent?.removeExtra("ravenConversationId")
        return value
    }

    private suspend fun requestNotificationPermission() {
        // The flag is set before the version check, so older versions also count as attempted.
        if (notificationRequestAttempted) return
        notificationRequestAttempted = true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted =
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        // True when the user has already denied the permission once.
        val hadPriorDenial =
            shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
        // Preferences are read and committed synchronously on the IO dispatcher, off the main
        // thread.
        val shouldAsk = withContext(Dispatchers.IO) {
            val prefs = getSharedPreferences("raven-ui", Context.MODE_PRIVATE)
            // The policy gets a reader and a writer for one persisted boolean plus the facts
            // gathered above, and its answer decides whether to ask.
            NotificationPermissionPromptPolicy(
                {
                    prefs.getBoolean(NotificationPermissionPromptPolicy.KEY, false)
                },
                {
                    prefs.edit().putBoolean(NotificationPermissionPromptPolicy.KEY, true).commit()
                }
            ).claimAutomaticRequest(
                Build.VERSION.SDK_INT,
                granted,
                hadPriorDenial
            )
        }
        // Re-checked after the IO switch, since the app may have locked, gone to the background or
        // stopped meanwhile.
        if (shouldAsk &&
            appLock.state.foreground &&
            !appLock.state.locked &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            // A failed launch is swallowed and the app continues without asking.
            try {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            } catch (_: Exception) {
            }
        }
    }

}
