package com.taltavex.app

/**
 * One call operation as completeLoadedPlatformOperation runs it: the platform is started only
 * when required and still current, prepare yields the step that completes the operation, and
 * cancel, when given, replaces the fallback cancellation.
 */
internal class LoadedPlatformOperation<T>(
    val requiresPlatform: Boolean,
    val isCurrent: suspend () -> Boolean,
    val startPlatform: suspend () -> Unit,
    val prepare: suspend () -> (suspend () -> T),
    val cancel: (suspend () -> Unit)?,
)
