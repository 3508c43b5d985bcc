/*
 * Pairs an online flag with an audience list; toString hides the audience.
 */
package com.taltavex.core.messaging

data class PrivatePresencePublication(val online: Boolean, val audience: List<String>) {
    override fun toString(): String = "PrivatePresencePublication(online=$online, [REDACTED])"
}
