/*
 * Creates a new runtime, returning null when creation throws an Exception.
 */
package com.taltavex.app

internal suspend fun RavenApplication.createReplacementRuntime() = try {
    RavenRuntime.create(this)
} catch (e: Exception) { null }
