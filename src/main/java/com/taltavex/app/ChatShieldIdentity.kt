/*
 * Pairs runtime with conversation id on chat routes, and returns null elsewhere.
 */
package com.taltavex.app

internal fun chatShieldIdentity(
    isChatRoute: Boolean,
    runtime: Any?,
    conversationId: String?
): Any? = if (isChatRoute) runtime to conversationId else null
