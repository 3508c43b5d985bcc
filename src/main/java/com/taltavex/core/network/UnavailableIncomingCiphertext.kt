/*
 * Pairs a server envelope id with a code describing why its ciphertext is unavailable.
 */
package com.taltavex.core.network

data class UnavailableIncomingCiphertext(val serverEnvelopeId: String, val code: String)
