/*
 * Top-level entry that creates a media share from an Android Context.
 */
@file:JvmName("ConferenceMediaShareKt")

package com.taltavex.core.calls

import android.content.Context

fun createConferenceMediaShare(context: Context): ConferenceMediaShare =
    AndroidWebRtcCallController.createConferenceMediaOwner(context)
