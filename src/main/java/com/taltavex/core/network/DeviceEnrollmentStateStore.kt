/*
 * Persists the app's local enrollment state through load, save and clear.
 */
package com.taltavex.core.network

interface DeviceEnrollmentStateStore {
    fun load(): DeviceEnrollmentLocalState
    fun save(state: DeviceEnrollmentLocalState)
    fun clear()
}
