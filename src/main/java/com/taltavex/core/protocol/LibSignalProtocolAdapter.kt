/*
 * Converts this module's own bundle and address types into libsignal types where calls cross into
 * that library.
 */
package com.taltavex.core.protocol

import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.state.PreKeyBundle

internal fun SerializedSignalPreKeyBundle.toLibSignal(): PreKeyBundle =
    PreKeyBundle(
        registrationId,
        deviceId,
        oneTimePreKeyId ?: -1,
        oneTimePreKeyPublic?.let { key -> ECPublicKey(key) },
        signedPreKeyId,
        ECPublicKey(signedPreKeyPublic),
        signedPreKeySignature,
        IdentityKey(identityKey),
        kyberPreKeyId,
        KEMPublicKey(kyberPreKeyPublic),
        kyberPreKeySignature,
    )

internal fun MessagingDeviceAddress.toSignalAddress(): SignalProtocolAddress =
    SignalProtocolAddress(accountId.value, deviceId)
