/*
 * Lists enrollment statuses; verification here assigns only ACTIVE or HIGH_RISK.
 */
package com.taltavex.core.network

enum class DeviceEnrollmentStatus {
    PENDING,
    ACTIVE,
    REVOKED,
    HIGH_RISK
}
