/*
 * Turns channel lookup facts into a set of notices plus an existence flag. Missing and Unknown
 * each yield exactly one notice, while a present channel gathers notices from its priority and
 * then its sound. An empty set therefore means high priority with a configured sound, and JvmName
 * fixes the Java class name of this file's top-level function.
 */
@file:JvmName("IncomingCallChannelReadinessKt")

package com.taltavex.feature.securitycenter

internal fun incomingCallChannelReadiness(facts: IncomingCallChannelFacts): IncomingCallChannelReadiness {
    val notices = when (facts) {
        IncomingCallChannelFacts.Missing -> setOf(IncomingCallChannelNotice.MISSING)
        IncomingCallChannelFacts.Unknown -> setOf(IncomingCallChannelNotice.UNKNOWN)
        is IncomingCallChannelFacts.Present -> buildSet {
            when (facts.priority) {
                IncomingCallChannelPriority.BLOCKED -> add(IncomingCallChannelNotice.BLOCKED)
                IncomingCallChannelPriority.REDUCED -> add(IncomingCallChannelNotice.REDUCED)
                IncomingCallChannelPriority.HIGH -> Unit
                IncomingCallChannelPriority.UNKNOWN -> add(IncomingCallChannelNotice.UNKNOWN)
            }
            // A blocked channel shows no alert, so sound notices are skipped; for example, BLOCKED
            // with SILENT yields only BLOCKED.
            if (facts.priority != IncomingCallChannelPriority.BLOCKED) {
                when (facts.sound) {
                    IncomingCallChannelSound.CONFIGURED -> Unit
                    IncomingCallChannelSound.SILENT -> add(IncomingCallChannelNotice.SILENT)
                    // The set keeps one copy, so UNKNOWN priority plus UNKNOWN sound gives a
                    // single UNKNOWN.
                    IncomingCallChannelSound.UNKNOWN -> add(IncomingCallChannelNotice.UNKNOWN)
                }
            }
        }
    }
    return IncomingCallChannelReadiness(notices, channelExists = facts is IncomingCallChannelFacts.Present)
}
