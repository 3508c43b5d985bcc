/*
 * Lists the single trust source: server-verified Android key attestation.
 */
package com.taltavex.core.network

enum class DeviceTrustSource { SERVER_VERIFIED_ANDROID_KEY_ATTESTATION }
