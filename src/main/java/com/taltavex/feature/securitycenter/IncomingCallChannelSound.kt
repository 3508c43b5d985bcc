/*
 * Lists the sound states recorded when a channel is read.
 */
package com.taltavex.feature.securitycenter

enum class IncomingCallChannelSound {
    CONFIGURED,
    SILENT,
    UNKNOWN,
}
