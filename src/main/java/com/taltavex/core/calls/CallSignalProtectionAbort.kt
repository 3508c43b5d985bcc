/*
 * Unchecked exception carrying an abort code and a permanent flag.
 */
package com.taltavex.core.calls

internal class CallSignalProtectionAbort(
    val code: String,
    val permanent: Boolean
) : RuntimeException(code)
