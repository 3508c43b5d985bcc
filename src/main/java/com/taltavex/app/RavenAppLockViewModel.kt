/*
 * Connects an AppLockSession to Compose. Each public call forwards to the session and then copies
 * the session's current snapshot into the observable state property, so the UI sees every
 * transition. The policy store supplies the initial enabled flag and receives the session's saves.
 * It also pushes outside changes back through a subscription that onCleared closes. Credential
 * results are left in a plain field and applied once through consumeCredentialCompletion.
 */
package com.taltavex.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.taltavex.core.security.AppLockAuthenticationPurpose
import com.taltavex.core.security.AppLockAuthenticationRequest
import com.taltavex.core.security.AppLockFailure
import com.taltavex.core.security.AppLockSession
import com.taltavex.core.security.AppLockSnapshot
import java.io.Closeable
import java.io.File

/**
 * Holds the app-lock session and exposes its snapshot as Compose state.
 */
class RavenAppLockViewModel private constructor(
    application: Application,
    private val policy: RavenAppLockPolicyStore,
) : AndroidViewModel(application) {
    /**
     * Keeping the policy in noBackupFilesDir leaves it out of Android auto backup.
     */
    constructor(application: Application) : this(
        application,
        RavenAppLockPolicyStore(File(application.noBackupFilesDir, "raven-app-lock.policy")),
    )

    constructor(application: Application, testPolicyFile: File) : this(
        application,
        RavenAppLockPolicyStore(testPolicyFile),
    )

    private val session = AppLockSession(
        initiallyEnabled = policy.enabled(),
        persistEnabled = policy::save,
    )

    /**
     * This must be declared after session, because property initializers run top to bottom and
     * this one reads session.
     */
    var state: AppLockSnapshot by mutableStateOf(session.state.value)
        private set
    /** Plain fields, not Compose state; changing them does not trigger recomposition. */
    var credentialRequest: AppLockAuthenticationRequest? = null
    var credentialCompletion: Pair<AppLockAuthenticationRequest, Boolean>? = null

    /** Keeps the session in sync when the persisted policy changes. */
    private val policySubscription: Closeable = policy.observe { enabled ->
        session.synchronizePersistedPolicy(enabled)
        state = session.state.value
    }

    /**
     * The stored policy is re-read before onForeground, so a change made while the app was in the
     * background takes effect first.
     */
    fun onForeground() { session.synchronizePersistedPolicy(policy.enabled()); session.onForeground(); state = session.state.value }
    fun onBackground(preserveCredential: Boolean) { session.onBackground(preserveCredential); state = session.state.value }
    fun begin(purpose: AppLockAuthenticationPurpose, deviceSecure: Boolean): AppLockAuthenticationRequest? =
        session.beginAuthentication(purpose, deviceSecure).also { state = session.state.value }
    fun succeeded(request: AppLockAuthenticationRequest) { session.authenticationSucceeded(request); state = session.state.value }
    fun failed(request: AppLockAuthenticationRequest, failure: AppLockFailure) { session.authenticationFailed(request, failure); state = session.state.value }

    /** Applies a pending credential result once; a negative result is reported as a cancellation. */
    fun consumeCredentialCompletion() {
        val completion = credentialCompletion ?: return
        credentialCompletion = null
        // For example, (request, false) becomes failed(request, AUTHENTICATION_CANCELLED). The
        // field is cleared first, so a repeated call returns early.
        if (completion.second) succeeded(completion.first) else failed(completion.first, AppLockFailure.AUTHENTICATION_CANCELLED)
    }

    override fun onCleared() {
        // This calls onBackground without preserveCredential, relying on the session's default.
        session.onBackground()
        state = session.state.value
        credentialRequest = null
        credentialCompletion = null
        policySubscription.close()
        super.onCleared()
    }
}
