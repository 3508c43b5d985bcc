/*
 * Hands out one BlackModeController per package name, built lazily and cached under a lock so
 * concurrent callers share the same instance. Its persistence is a file store in the no-backup
 * files directory, or a fallback whose load and save throw IOException whenever that store cannot
 * be built. The controller also receives a callback that clears unsafe message notifications.
 */
package com.taltavex.app

import android.content.Context
import com.taltavex.core.security.BlackModeController
import com.taltavex.core.security.BlackModePersistence
import java.io.File
import java.io.IOException

object RavenBlackModeSettings {
    private val registryMonitor = Any()
    private val controllers = mutableMapOf<String, BlackModeController>()

    fun get(context: Context): BlackModeController {
        // The cached controller's callback captures this context, so the application context is
        // preferred over the caller's when one exists.
        val appContext = context.applicationContext ?: context
        synchronized(registryMonitor) {
            val key = appContext.packageName
            return controllers.getOrPut(key) {
                val persistence = try {
                    RavenBlackModeStore(
                        File(requireNotNull(appContext.noBackupFilesDir), "raven-black-mode-v1.policy"),
                    )
                } catch (_: Exception) {
                    object : BlackModePersistence {
                        override fun load(): Boolean =
                            throw IOException("BLACK MODE preference directory is unavailable")

                        override fun save(enabled: Boolean) {
                            throw IOException("BLACK MODE preference directory is unavailable")
                        }
                    }
                }
                BlackModeController(persistence) {
                    RavenNotifications.clearUnsafeMessageNotifications(appContext)
                }
            }
        }
    }
}
