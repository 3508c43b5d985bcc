/*
 * Carries export bytes, hides them from toString, and zeroes them on close.
 */
package com.taltavex.app

internal class ExportDocumentRequest(val bytes: ByteArray) {

    override fun toString(): String = "ExportDocumentRequest([REDACTED])"

    fun close() {
        bytes.fill(0)
    }
}
