/*
 * Saves and restores one policy; loading may yield null or throw IOException.
 */
package com.taltavex.core.messaging

import java.io.IOException

interface LocalPrivacyPolicyStore {
    @Throws(IOException::class)
    fun load(): LocalPrivacyPolicy?
    fun save(policy: LocalPrivacyPolicy)
}
