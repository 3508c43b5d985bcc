package com.taltavex.core.calls

private class AutomaticMediaKeyCallRuntimeWrapPreparationLocked123(
    private val loaded: LoadedCallPreparation
) : suspend () -> Unit {

    /**
     * Cancels the loaded preparation directly; this invoke takes no lock itself.
     */
    override suspend fun invoke() {
        loaded.cancel()
    }
}
