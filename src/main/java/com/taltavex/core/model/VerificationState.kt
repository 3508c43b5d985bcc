/*
 * Defines four verification states, from UNVERIFIED through VERIFIED and TRUSTED to KEY_CHANGED.
 */
package com.taltavex.core.model

enum class VerificationState { UNVERIFIED, VERIFIED, TRUSTED, KEY_CHANGED }
