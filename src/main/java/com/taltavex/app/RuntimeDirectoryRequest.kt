/*
 * Runs a suspending network request and maps thrown exceptions to failure codes, while still
 * letting coroutine cancellation propagate.
 */
package com.taltavex.app

import com.taltavex.core.network.NetworkResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun <T> runtimeDirectoryRequest(
    invalidRequestCode: String,
    requestFailureCode: String,
    request: suspend () -> NetworkResult<T>,
): NetworkResult<T> =
    try {
        // A result that arrives after cancellation is dropped by throwing instead.
        request().also { currentCoroutineContext().ensureActive() }
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: IllegalArgumentException) {
        // Throws if cancelled, so cancellation is not reported as an error code.
        currentCoroutineContext().ensureActive()
        NetworkResult.Failure(invalidRequestCode)
    } catch (_: Exception) {
        currentCoroutineContext().ensureActive()
        NetworkResult.Failure(requestFailureCode)
    }
