/*
 * Bundles a channel's notices with whether the channel was found.
 */
package com.taltavex.feature.securitycenter

data class IncomingCallChannelReadiness(
    val notices: Set<IncomingCallChannelNotice>,
    val channelExists: Boolean,
)
