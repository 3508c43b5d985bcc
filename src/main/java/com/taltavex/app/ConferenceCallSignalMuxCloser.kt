package com.taltavex.app

import com.taltavex.core.calls.ConferenceCallSignalMux

/**
 * Cleanup hook that closes a conference signal mux.
 */
internal class ConferenceCallSignalMuxCloser : suspend (ConferenceCallSignalMux) -> Unit {
    override suspend fun invoke(mux: ConferenceCallSignalMux) {
        // This holds no state, so one instance can close any number of muxes.
        mux.close()
    }
}
