/*
 * Persists one local privacy policy per device address through the protocol state backend,
 * encoding and decoding with PrivacyPolicyCodec and zeroing the byte buffers it handles.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.ProtocolStateBackend
import java.security.MessageDigest
import java.util.Base64

/** Stores the encoded policy under a namespace derived from a SHA-256 hash of the local address. */
class PersistentLocalPrivacyPolicyStore(
    private val backend: ProtocolStateBackend,
    localAddress: MessagingDeviceAddress
) : LocalPrivacyPolicyStore {
    /**
     * The NUL byte between account and device id stops distinct pairs from joining into the same
     * hashed string.
     */
    private val namespace: String = "privacy.policy.v1." + Base64.getUrlEncoder().withoutPadding().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(
            "${localAddress.accountId}\u0000${localAddress.deviceId}".encodeToByteArray()
        )
    )

    override fun load(): LocalPrivacyPolicy? {
        /**
         * A missing entry yields null; the buffer is zeroed in finally even when decode throws.
         */
        val raw = backend.get(namespace, "policy") ?: return null
        return try {
            PrivacyPolicyCodec.decode(raw)
        } finally {
            raw.fill(0)
        }
    }

    override fun save(policy: LocalPrivacyPolicy) {
        val raw = PrivacyPolicyCodec.encode(policy)
        try {
            backend.transaction { backend.put(namespace, "policy", raw) }
        } finally {
            raw.fill(0)
        }
    }
}
