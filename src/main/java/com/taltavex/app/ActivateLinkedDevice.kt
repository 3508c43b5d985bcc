package com.taltavex.app

import android.content.Context
import java.util.concurrent.CancellationException

/**
 * Saves the linked identity, creates a replacement runtime and hands it to the application for
 * activation. Returns false when the replacement runtime cannot be created.
 */
internal suspend fun activateLinkedDevice(
    onIdentitySaved: (String, String) -> Unit,
    context: Context,
    application: RavenApplication,
    expected: RavenRuntime,
    account: String,
    device: Int
): Boolean {
    // Identity is saved first, so it stays saved even when this returns false.
    onIdentitySaved(account, account)
    // Cancellation is rethrown; any other creation failure returns false.
    val replacement = try { RavenRuntime.create(context) } catch (error: CancellationException) { throw error } catch (_: Exception) { null } ?: return false
    return application.activateLinkedDeviceRuntime(expected, replacement, account, device)
}
