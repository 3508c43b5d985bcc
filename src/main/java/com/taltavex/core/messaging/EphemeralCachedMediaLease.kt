/*
 * A closeable handle from which attachment readers are opened while it stays open.
 */
package com.taltavex.core.messaging

import java.io.Closeable

interface EphemeralCachedMediaLease : Closeable {
    fun openReader(): SecureAttachmentReader
}
