/*
 * A closeable sound whose start reports whether playback actually began.
 */
package com.taltavex.app

internal interface IncomingCallRingtone : AutoCloseable {
    fun start(): Boolean
}
