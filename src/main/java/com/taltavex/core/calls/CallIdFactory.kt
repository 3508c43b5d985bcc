/*
 * Supplies a fresh CallId wrapping a random UUID string on every invocation.
 */
package com.taltavex.core.calls

import java.util.UUID

internal object CallIdFactory : () -> CallId {
    override fun invoke(): CallId = CallId(UUID.randomUUID().toString())
}
