/*
 * Single-method source of clock readings, so a lambda can supply one.
 */
package com.taltavex.core.calls

fun interface CallInvitationClock { fun read(): CallInvitationClockReading }
