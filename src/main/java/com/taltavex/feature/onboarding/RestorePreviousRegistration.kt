/*
 * Runs a resume callback while the recovering flag is raised; a null result increments the attempt
 * counter, otherwise the returned or fallback message is stored as the error.
 */
package com.taltavex.feature.onboarding

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun restorePreviousRegistration(
    onResumePreviousRegistration: suspend () -> String?,
    restoreFailureMessage: String,
    recovering: MutableState<Boolean>,
    attempt: MutableIntState,
    errorMessage: MutableState<String?>,
) {
    recovering.value = true
    try {
        val failureMessage = onResumePreviousRegistration()
        // Throws if the coroutine was cancelled while the callback ran, so no state is updated
        // afterwards.
        coroutineContext.ensureActive()
        if (failureMessage == null) {
            attempt.intValue += 1
        } else {
            errorMessage.value = failureMessage
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so that cancellation is not recorded as a restore failure; finally still clears
        // the flag.
        throw cancellation
    } catch (_: Exception) {
        errorMessage.value = restoreFailureMessage
    } finally {
        recovering.value = false
    }
}
