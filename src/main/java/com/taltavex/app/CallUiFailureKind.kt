/*
 * Lists the failure categories a call UI snapshot can report; START_CODE and CONTROL_CODE carry
 * the runtime's code.
 */
package com.taltavex.app

internal enum class CallUiFailureKind {
    STATE_UNAVAILABLE,
    CALLS_UNAVAILABLE,
    ALREADY_IN_PROGRESS,
    SETUP_FAILED,
    ACCEPT_FAILED,
    REJECT_FAILED,
    HANGUP_FAILED,
    RESET_FAILED,
    PERMISSIONS_REQUIRED,
    MICROPHONE_UNAVAILABLE,
    AUDIO_OUTPUT_UNAVAILABLE,
    CAMERA_UNAVAILABLE,
    START_CODE,
    CONTROL_CODE
}
