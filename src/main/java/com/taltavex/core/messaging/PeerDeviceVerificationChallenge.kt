/*
 * Carries one peer device's id with its safety number and QR payload.
 */
package com.taltavex.core.messaging

data class PeerDeviceVerificationChallenge(
    val deviceId: Int,
    val safetyNumber: String,
    val qrPayload: String
)
