/*
 * Thrown by the enrollment scope policy when the owner binding or local enrollment state is
 * rejected.
 */
package com.taltavex.core.network

class DeviceEnrollmentScopeException : IllegalStateException("Device enrollment has no matching durable profile provenance")
