/*
 * Bounds checks on a device enrollment completion request, reduced to a single Boolean.
 */
package com.taltavex.core.network

/**
 * This is true only when every bound holds, and && stops at the first one that fails. For example,
 * a chain of three 2 KB certificates passes, while an empty chain or nine certificates fails the
 * 1..8 count, and osApiLevel 27 fails the >= 28 check.
 */
internal fun DeviceEnrollmentCompleteRequest.hasValidShape(): Boolean =
    idempotencyKey.length in 8..128 &&
            challengeId.isNotBlank() &&
            challengeId.length <= 128 &&
            publicKeySpki.size in 64..1024 &&
            challengeSignature.size in 48..256 &&
            attestationCertificateChainDer.size in 1..8 &&
            attestationCertificateChainDer.all { it.size in 128..16384 } &&
            metadata.appVersionName.isNotBlank() &&
            metadata.appVersionName.length <= 64 &&
            metadata.appVersionCode > 0L &&
            metadata.osApiLevel >= 28 &&
            metadata.manufacturer.isNotBlank() &&
            metadata.manufacturer.length <= 128 &&
            metadata.model.isNotBlank() &&
            metadata.model.length <= 128
