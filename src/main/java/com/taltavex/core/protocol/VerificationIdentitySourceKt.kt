@file:JvmName("VerificationIdentitySourceKt")

package com.taltavex.core.protocol

/** Creates a persistent verification identity source. */
fun createPersistentVerificationIdentitySource(backend: ProtocolStateBackend): VerificationIdentitySource =
    PersistentVerificationIdentityStore(backend)

/** Creates a persistent verification identity store. */
fun createPersistentVerificationIdentityStore(backend: ProtocolStateBackend): VerificationIdentityStore =
    PersistentVerificationIdentityStore(backend)
