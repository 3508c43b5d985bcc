package com.taltavex.core.calls

private class AutomaticMediaKeyCallRuntimeWrapPreparationLocked14(
    private val runtime: AutomaticMediaKeyCallRuntime,
    private val binding: AutomaticMediaKeyCallRuntime.PreparationBinding
) : suspend () -> Unit {

    override suspend fun invoke() {
        // Only forwards this binding to platformLost; no lock is taken here.
        runtime.platformLost(binding)
    }
}
