/*
 * Sets up SQLCipher once per process by silencing its logger and loading the native library.
 */
package com.taltavex.core.database

import net.zetetic.database.Logger
import net.zetetic.database.NoopTarget

internal object SqlCipherRuntime {
    @Volatile
    private var initialized = false

    fun initialize() {
        if (initialized) return
        synchronized(this) {
            if (!initialized) {
                Logger.setTarget(NoopTarget())
                System.loadLibrary("sqlcipher")
                // The flag is set only after loading succeeds, so a failed load is retried on the
                // next call.
                initialized = true
            }
        }
    }
}
