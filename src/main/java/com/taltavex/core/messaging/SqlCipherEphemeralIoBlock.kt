/*
 * Adapts a suspend block into a CoroutineScope-receiver lambda that ignores the scope.
 */
package com.taltavex.core.messaging

import kotlinx.coroutines.CoroutineScope

internal fun <T> sqlCipherEphemeralIoBlock(
    block: suspend () -> T,
): suspend CoroutineScope.() -> T = { block() }
