/*
 * Calls abort on the given chat features and suspends until it returns.
 */
package com.taltavex.app

internal suspend fun abortChatFeatures(features: RuntimeChatFeatures) {
    features.abort()
}
