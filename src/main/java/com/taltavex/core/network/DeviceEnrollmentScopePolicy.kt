package com.taltavex.core.network

object DeviceEnrollmentScopePolicy {
    /**
     * Returns normally only when authorized; every rejection throws.
     */
    fun authorize(
        owner: BackendProfileBinding?,
        expected: BackendProfileBinding,
        state: DeviceEnrollmentLocalState,
    ) {
        if (owner != null && owner != expected) throw DeviceEnrollmentScopeException()
        // With no owner recorded, only an empty local state may proceed, so leftover enrollment
        // data without provenance is refused.
        if (owner == null && state !is DeviceEnrollmentLocalState.Empty) {
            throw DeviceEnrollmentScopeException()
        }
        if (
            state is DeviceEnrollmentLocalState.Active &&
            (state.deviceId.value != expected.deviceId.toString() || state.serverReceipt == null)
        ) {
            // A local device id alone is not authority: an active enrollment must
            // match the expected profile's device and carry a server receipt.
            throw DeviceEnrollmentScopeException()
        }
    }
}
