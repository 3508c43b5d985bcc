package com.taltavex.core.calls

private class AutomaticMediaKeyCallRuntimeWrapPreparationLocked131(
    private val loaded: LoadedCallPreparation
) : suspend () -> Unit {

    /**
     * Same as the other loaded wrapper: cancels directly, without taking runtime.mutex.
     */
    override suspend fun invoke() {
        loaded.cancel()
    }
}
