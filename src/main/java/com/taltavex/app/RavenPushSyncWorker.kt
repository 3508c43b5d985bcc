/*
 * Runs a push-triggered sync as a WorkManager coroutine worker. It defers until the device user is
 * unlocked, then resolves a runtime, syncs and waits for the call hand-off. It maps each outcome
 * to success, retry or failure.
 */
package com.taltavex.app

import android.content.Context
import android.os.UserManager
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Background sync triggered by a push: waits for the runtime, syncs and
 * waits for the incoming-call hand-off within a 90 second limit.
 */
class RavenPushSyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val userManager = applicationContext.getSystemService(UserManager::class.java)
        // A missing UserManager compares as not true, so it is treated like a locked user and the
        // work retries.
        if (userManager?.isUserUnlocked != true) {
            return Result.retry()
        }
        return try {
            withTimeout(90_000L) {
                val app = applicationContext as RavenApplication
                // When no runtime is available there is nothing to sync, so the work ends as
                // success instead of retrying.
                val runtime = awaitPushRuntime(app, transportRequired = true)
                    ?: return@withTimeout Result.success()
                // A failed sync becomes false so the call hand-off wait still runs, while
                // cancellation is rethrown.
                val reconciled = try {
                    app.syncFromPush(runtime)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    false
                }
                val callSignalStored = app.awaitIncomingCallWorkHandoff(runtime)
                // For example, with reconciled false and callSignalStored true, the work succeeds
                // only when the runtime requires server authorization and retries otherwise.
                when {
                    // With server authorization required, the hand-off alone counts as success.
                    runtime.requiresServerAuthorization && callSignalStored -> Result.success()
                    reconciled && callSignalStored -> Result.success()
                    else -> Result.retry()
                }
            }
        } catch (_: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException subtype, so this clause must
            // come before the rethrow below. A timeout retries with no attempt limit.
            Result.retry()
        } catch (error: CancellationException) {
            // Rethrows real cancellation so that WorkManager can stop the work.
            throw error
        } catch (_: Exception) {
            // Give up after five attempts, otherwise try again.
            if (runAttemptCount >= 5) {
                Result.failure()
            } else {
                Result.retry()
            }
        }
    }
    /**
     * WorkManager asks for this when the work has to run in the foreground, as with expedited work
     * on older Android versions.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = backgroundForegroundInfo(applicationContext)
}
