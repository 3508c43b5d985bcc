package com.taltavex.core.calls

/**
 * Result of protecting one call signaling frame.
 *
 * [Protected] keeps its own copy of the protected bytes. Its only public API
 * returns a defensive copy of those bytes.
 */
sealed interface CallSignalingProtectionResult {
    class Protected(
        ciphertext: ByteArray
    ) : CallSignalingProtectionResult {
        /**
         * Copied so later writes to the caller's array cannot change the stored bytes.
         */
        private val bytes: ByteArray = ciphertext.copyOf()

        init {
            require(bytes.isNotEmpty()) { "Protected call signaling must not be empty" }
        }

        /**
         * Returns a fresh array each call, so callers may wipe it.
         */
        fun ciphertextCopy(): ByteArray = bytes.copyOf()
    }

    /** Protection failure category and whether it is permanent. */
    data class Rejected(
        val code: String,
        val permanent: Boolean
    ) : CallSignalingProtectionResult
}
