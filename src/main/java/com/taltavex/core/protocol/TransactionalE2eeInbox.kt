/*
 * Decrypts an incoming device envelope and hands the plaintext to a caller's commit step inside
 * one backend transaction, so state advanced by decryption and the caller's writes are stored
 * together. A non-plaintext result is thrown as a private exception to leave the transaction, then
 * caught and returned as Rejected. Instances come only from create, which builds the protocol over
 * a persistent store on the same backend.
 */
package com.taltavex.core.protocol

class TransactionalE2eeInbox private constructor(
    private val backend: ProtocolStateBackend,
    private val protocol: LibSignalOneToOneProtocol
) {
    /** Decrypts the envelope and runs [commitPlaintext] in the same state transaction; the plaintext is wiped afterwards. */
    fun <T> decryptAndCommit(
        envelope: EncryptedDeviceEnvelope,
        commitPlaintext: (ByteArray) -> T
    ): TransactionalInboundResult<T> = decryptAndCommitAuthenticated(envelope) { bytes, _ -> commitPlaintext(bytes) }

    /** Like [decryptAndCommit], but also passes the authenticated sender to [commitPlaintext]. */
    fun <T> decryptAndCommitAuthenticated(
        envelope: EncryptedDeviceEnvelope,
        commitPlaintext: (ByteArray, AuthenticatedSignalSender) -> T
    ): TransactionalInboundResult<T> = try {
        backend.transaction {
            when (val decrypted = protocol.decrypt(envelope)) {
                is MessageDecryptionResult.Plaintext -> try {
                    TransactionalInboundResult.Committed(
                        commitPlaintext(decrypted.bytes, protocol.authenticatedSender(envelope.sender))
                    )
                } finally {
                    // Zeroes the plaintext even if commitPlaintext throws; callers must copy any
                    // bytes they keep.
                    decrypted.bytes.fill(0)
                }
                else -> throw RejectedDecryption(decrypted)
            }
        }
    } catch (rejected: RejectedDecryption) {
        TransactionalInboundResult.Rejected(rejected.decryption)
    }

    private class RejectedDecryption(val decryption: MessageDecryptionResult) : RuntimeException()

    companion object {
        fun create(backend: ProtocolStateBackend, localAddress: MessagingDeviceAddress): TransactionalE2eeInbox =
            TransactionalE2eeInbox(backend, LibSignalOneToOneProtocol(PersistentSignalProtocolStore(backend), localAddress))
    }
}
