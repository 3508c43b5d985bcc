/*
 * Models one channel lookup result as present with its priority and sound, missing, or unknown.
 */
package com.taltavex.feature.securitycenter

sealed interface IncomingCallChannelFacts {
    data class Present(
        val priority: IncomingCallChannelPriority,
        val sound: IncomingCallChannelSound,
    ) : IncomingCallChannelFacts

    data object Missing : IncomingCallChannelFacts
    data object Unknown : IncomingCallChannelFacts
}
