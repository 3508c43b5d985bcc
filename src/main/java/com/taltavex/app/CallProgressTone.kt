/*
 * Progress tones a call can play; NONE means no tone plays.
 */
package com.taltavex.app

enum class CallProgressTone { NONE, CONNECTING, RINGBACK }
