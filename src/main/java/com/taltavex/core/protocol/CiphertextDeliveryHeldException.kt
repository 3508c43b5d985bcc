/*
 * Thrown with the fixed message CIPHERTEXT_DELIVERY_HELD when ciphertext delivery is held.
 */
package com.taltavex.core.protocol

class CiphertextDeliveryHeldException : IllegalStateException("CIPHERTEXT_DELIVERY_HELD")
