/*
 * Carries one recipient device's pre-key material: signed and Kyber pre-keys with their
 * signatures, an identity key, and a one-time pre-key whose id and key may be null.
 */
package com.taltavex.core.network

/**
 * Data-class equality and hashCode compare the ByteArray fields by reference, not by content.
 */
data class RecipientPreKeyBundleResponse(
    val accountId: String,
    val deviceId: Int,
    val registrationId: Int,
    val oneTimePreKeyId: Int?,
    val oneTimePreKeyPublic: ByteArray?,
    val signedPreKeyId: Int,
    val signedPreKeyPublic: ByteArray,
    val signedPreKeySignature: ByteArray,
    val identityKey: ByteArray,
    val kyberPreKeyId: Int,
    val kyberPreKeyPublic: ByteArray,
    val kyberPreKeySignature: ByteArray,
)
