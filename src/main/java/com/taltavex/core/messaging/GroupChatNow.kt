/*
 * Holds a function that returns the current wall-clock time in epoch milliseconds.
 */
package com.taltavex.core.messaging

internal val groupChatNow: () -> Long = System::currentTimeMillis
