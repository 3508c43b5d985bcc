package com.taltavex.core.protocol

/**
 * All Signal session state is kept through the given backend.
 */
fun createPersistentOneToOneProtocol(
    backend: ProtocolStateBackend,
    localAddress: MessagingDeviceAddress,
): LibSignalOneToOneProtocol = LibSignalOneToOneProtocol(
    signalStore = PersistentSignalProtocolStore(backend),
    localAddress = localAddress,
)
