package com.taltavex.core.calls

private class AutomaticMediaKeyCallRuntimeWrapPreparationLocked15(
    private val source: CallPreparation
) : suspend () -> Unit {

    /**
     * Cancels the source CallPreparation, not a LoadedCallPreparation; no lock is taken.
     */
    override suspend fun invoke() {
        source.cancel()
    }
}
