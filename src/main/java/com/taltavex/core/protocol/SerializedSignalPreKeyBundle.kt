/*
 * Carries a peer device's pre-key bundle as plain ids and byte arrays; only the one-time pre-key
 * id and public key may be null.
 */
package com.taltavex.core.protocol

data class SerializedSignalPreKeyBundle(
    val registrationId: Int,
    val deviceId: Int,
    val oneTimePreKeyId: Int?,
    val oneTimePreKeyPublic: ByteArray?,
    val signedPreKeyId: Int,
    val signedPreKeyPublic: ByteArray,
    val signedPreKeySignature: ByteArray,
    val identityKey: ByteArray,
    val kyberPreKeyId: Int,
    val kyberPreKeyPublic: ByteArray,
    val kyberPreKeySignature: ByteArray
)
