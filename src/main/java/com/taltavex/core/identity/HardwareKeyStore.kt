package com.taltavex.core.identity

interface HardwareKeyStore {
    /**
     * The returned alias is what sign, delete and chain lookup expect.
     */
    suspend fun generateDeviceBindingKey(
        attestationChallenge: ByteArray,
    ): HardwareKeyDescriptor

    suspend fun getDeviceBindingKey(): HardwareKeyDescriptor?

    suspend fun getAttestationCertificateChain(
        alias: HardwareKeyAlias,
    ): List<ByteArray>

    suspend fun sign(
        alias: HardwareKeyAlias,
        data: ByteArray,
    ): ByteArray

    suspend fun delete(alias: HardwareKeyAlias)
}
