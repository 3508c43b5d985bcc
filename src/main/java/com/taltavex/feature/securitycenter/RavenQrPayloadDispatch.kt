package com.taltavex.feature.securitycenter

/**
 * Syntactic prefilters for scanned QR text. Values that are empty or longer than
 * 4096 characters are never handed to a flow's acceptance check.
 */
object RavenQrPayloadDispatch {
    /**
     * This checks only the prefix; the length cap is applied in firstAccepted.
     */
    fun acceptsVerification(value: String): Boolean = value.startsWith("ravenverify:v1:")

    fun acceptsTransfer(value: String): Boolean = value.length in 1..4096

    /**
     * Length is checked before accepts, so out-of-range values never reach it.
     */
    fun firstAccepted(values: Sequence<String>, accepts: (String) -> Boolean): String? =
        values.firstOrNull { it.length in 1..4096 && accepts(it) }
}
