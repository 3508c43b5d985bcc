/*
 * States that CallAudioFocusOwner publishes; RESUME_REQUIRED persists until a resume-driven gain
 * succeeds.
 */
package com.taltavex.app

internal enum class CallAudioInterruption { NONE, TEMPORARY, RESUME_REQUIRED }
