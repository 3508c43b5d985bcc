package com.taltavex.core.calls

private class AutomaticMediaKeyCallRuntimeWrapPreparationLocked13(
    private val runtime: AutomaticMediaKeyCallRuntime,
    private val binding: AutomaticMediaKeyCallRuntime.PreparationBinding,
    private val loaded: LoadedCallPreparation
) : suspend () -> Unit {

    override suspend fun invoke() {
        // loaded.cancel() is handed to cancelBinding as a block, so cancelBinding decides when it
        // runs.
        runtime.cancelBinding(binding) {
                    loaded.cancel()
                }
    }
}
