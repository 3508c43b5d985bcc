package com.taltavex.core.protocol

/**
 * Builds a one-to-one protocol whose signal store is kept through the given persistent backend.
 */
internal fun createPersistentOneToOneProtocol(
    backend: ProtocolStateBackend,
    localAddress: MessagingDeviceAddress,
): LibSignalOneToOneProtocol = LibSignalOneToOneProtocol(
    store = PersistentSignalProtocolStore(backend),
    localAddress = localAddress,
)
