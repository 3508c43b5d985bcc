/*
 * Closeable lease on ephemeral media that exposes its type, size and expiry and opens readers.
 */
package com.taltavex.core.messaging

import java.io.Closeable

interface EphemeralMediaLease : Closeable {
    val mimeType: String
    val size: Long
    val isVideo: Boolean
    val expiresAtEpochMillis: Long

    fun ensureCurrent()
    fun openReader(): SecureAttachmentReader
}
