/*
 * Conference control kinds; the codec sends each ordinal, so entry order matters.
 */
package com.taltavex.core.calls

enum class ConferenceControlKind { INVITE, CONSENT, ROSTER, LEAVE, END }
