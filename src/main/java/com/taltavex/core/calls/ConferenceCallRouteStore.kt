package com.taltavex.core.calls

/**
 * Local persistence of call routes for call recovery.
 */
interface ConferenceCallRouteStore {
    fun save(record: ConferenceCallRouteRecord)

    fun recover(nowEpochMillis: Long): List<ConferenceCallRouteRecord>

    /**
     * The default does nothing, so stores that don't override it keep every record.
     */
    fun prune(nowEpochMillis: Long) {}
}
