/*
 * Runs one restart of the linked route through the latest delegate held in Compose state. The
 * notice and busy flag change only while current() still returns true. Account and device ids come
 * from the installed binding when it is present, otherwise from the linked result. Any exception
 * other than cancellation shows the same restart notice as a false return.
 */
package com.taltavex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.taltavex.core.designsystem.RavenLanguage
import com.taltavex.core.network.BackendProfileBinding
import com.taltavex.core.network.DeviceLinkTargetResult

import java.util.concurrent.CancellationException

internal class LinkedDeviceRestartTask(
    private val installed: BackendProfileBinding?,
    private val linked: DeviceLinkTargetResult.Linked?,
    private val current: () -> Boolean,
    private val language: RavenLanguage,
    private val latestLinkedDelegate: State<suspend (String, Int) -> Boolean>,
    private val noticeDelegate: MutableState<String>,
    private val busyDelegate: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val restartLinkedRoutePresentation = latestLinkedDelegate.value
            // When installed and linked are both null, checkNotNull throws IllegalStateException,
            // and the generic catch below turns it into the restart notice.
            val restarted = restartLinkedRoutePresentation(
                installed?.accountId ?: checkNotNull(linked).accountId,
                installed?.deviceId ?: checkNotNull(linked).deviceId,
            )
            // A failed restart asks the user to restart manually
            if (!restarted && current()) {
                noticeDelegate.value = linkedRestartMessage(language)
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that it is not reported to the user as a failed restart.
            throw exception
        } catch (exception: Exception) {
            if (current()) {
                noticeDelegate.value = linkedRestartMessage(language)
            }
        } finally {
            if (current()) busyDelegate.value = false
        }
    }
}
