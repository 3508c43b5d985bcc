/*
 * Supplies a fresh CallSignalId wrapping a random UUID string on every invocation.
 */
package com.taltavex.core.calls

import java.util.UUID

internal object CallSignalIdFactory : () -> CallSignalId {
    override fun invoke(): CallSignalId = CallSignalId(UUID.randomUUID().toString())
}
