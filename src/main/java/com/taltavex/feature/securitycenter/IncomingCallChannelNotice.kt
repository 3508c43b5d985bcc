/*
 * Lists the warnings a channel readiness check can raise about call alerts.
 */
package com.taltavex.feature.securitycenter

enum class IncomingCallChannelNotice {
    MISSING,
    BLOCKED,
    REDUCED,
    SILENT,
    UNKNOWN,
}
