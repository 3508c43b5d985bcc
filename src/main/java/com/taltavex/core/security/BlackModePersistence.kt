/*
 * Stores the Black mode on/off flag; both calls may throw IOException when storage fails.
 */
package com.taltavex.core.security

import java.io.IOException

interface BlackModePersistence {
    @Throws(IOException::class)
    fun load(): Boolean

    @Throws(IOException::class)
    fun save(enabled: Boolean)
}
