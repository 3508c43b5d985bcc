/*
 * Thrown with the fixed message CIPHERTEXT_MESSAGE_EXPIRED when a ciphertext message has expired.
 */
package com.taltavex.core.protocol

class CiphertextMessageExpiredException : IllegalStateException("CIPHERTEXT_MESSAGE_EXPIRED")
