@file:JvmName("VerificationIdentitySourceKt")

package com.taltavex.core.protocol

/** Identity keys used while generating verification codes. */
interface VerificationIdentitySource {
    fun localIdentityPublicKey(): ByteArray
    /**
     * The remote key is looked up per device address.
     */
    fun remoteIdentityPublicKey(address: MessagingDeviceAddress): ByteArray?
}

/** Creates a persistent verification identity source. */
fun createPersistentVerificationIdentitySource(backend: ProtocolStateBackend): VerificationIdentitySource =
    PersistentVerificationIdentityStore(backend)

/** Creates a persistent verification identity store. */
fun createPersistentVerificationIdentityStore(backend: ProtocolStateBackend): VerificationIdentityStore =
    PersistentVerificationIdentityStore(backend)
