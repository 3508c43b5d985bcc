package com.taltavex.app

internal class RuntimeConstructionResources {
    private val partial = ArrayDeque<suspend () -> Unit>()
    private var adopted: (suspend () -> Unit)? = null

    /**
     * Register a disposable partial boundary.
     *
     * A partial boundary is closed in reverse order if construction fails.
     * Registering fails once the full owner has been adopted by
     * [constructOwnedResourceOn].
     */
    fun <T : Any> own(resource: T, close: suspend (T) -> Unit): T {
        check(adopted == null) { "Construction already adopted its full owner" }
        partial.addLast { close(resource) }
        return resource
    }

    internal fun <T : Any> adopt(resource: T, close: suspend (T) -> Unit) {
        adopted = { close(resource) }
        // The complete owner becomes responsible for the partial boundary.
        partial.clear()
    }

    /**
     * Drops every close action without running it, because the caller now owns the result.
     */
    internal fun release() {
        adopted = null
        partial.clear()
    }

    internal suspend fun closeAll(): List<Throwable> {
        val failures = mutableListOf<Throwable>()
        // An adopted owner closes alone; otherwise the partial boundaries close newest first.
        adopted?.let {
            // Cleared before closing, so a repeated closeAll never closes the owner twice.
            adopted = null
            try {
                it()
            } catch (failure: Throwable) {
                failures += failure
            }
        } ?: run {
            // Each close failure is collected and the remaining boundaries still close.
            while (partial.isNotEmpty()) {
                try {
                    partial.removeLast()()
                } catch (failure: Throwable) {
                    failures += failure
                }
            }
        }
        partial.clear()
        return failures
    }

}
