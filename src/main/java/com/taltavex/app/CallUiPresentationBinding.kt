/*
 * Pairs an identity object with a RavenRuntime, which may be null.
 */
package com.taltavex.app

internal data class CallUiPresentationBinding(
    val identity: Any,
    val runtime: RavenRuntime?
)
