/*
 * Registers the current push token with the backend as background work. It takes a registration
 * from the push runtime, fetches the token, and then rechecks on the main thread that the same
 * runtime is still the ready one before sending the token.
 */
package com.taltavex.app

import android.content.Context
import android.os.UserManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.taltavex.core.network.NetworkResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** Fetches the push token and registers it while the same runtime is still ready. */
internal class RavenPushTokenWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // Without client options there is nothing to register, so the work ends as done.
        val options = PushClientOptions.read() ?: return Result.success()
        val userManager = applicationContext.getSystemService(UserManager::class.java)
        if (userManager == null || !userManager.isUserUnlocked) return Result.retry()
        return try {
            withTimeout(35_000) {
                val app = applicationContext as RavenApplication
                val runtime = awaitPushRuntime(app, false) ?: return@withTimeout Result.success()
                val registration = runtime.beginPushRegistration() ?: return@withTimeout Result.retry()
                val routingToken = RavenPushTokenSource.current(applicationContext, options)
                val ready = withContext(Dispatchers.Main.immediate) {
                    app.runtimeState.value as? RavenRuntimeState.Ready
                }
                // A runtime replaced during the token fetch gets a retry, so the token is never
                // sent through a stale registration.
                if (ready?.runtime !== runtime) return@withTimeout Result.retry()
                // Only the codes AUTH_REQUIRED, FORBIDDEN and GONE end the work as failed; every
                // other failure code retries.
                when (val result = registration.register(routingToken)) {
                    is NetworkResult.Success -> Result.success()
                    is NetworkResult.Failure -> when (result.code) {
                        "AUTH_REQUIRED", "FORBIDDEN", "GONE" -> Result.failure()
                        else -> Result.retry()
                    }
                }
            }
        } catch (_: TimeoutCancellationException) {
            // This is caught before the general cancellation branch because it is a subclass of
            // it.
            Result.retry()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // For example, on the sixth run the count is 5, so an error there fails the work.
            if (runAttemptCount >= 5) Result.failure() else Result.retry()
        }
    }
}
