package com.taltavex.core.network

/**
 * The string value is identical to the constant's name.
 */
const val RAVEN_CALL_TRANSPORT_V1 = "RAVEN_CALL_TRANSPORT_V1"
