/*
 * The app runtime is either loading, failed with a code, or ready.
 */
package com.taltavex.app

internal sealed interface RavenRuntimeState {
    data object Loading : RavenRuntimeState
    data class Failed(val code: String) : RavenRuntimeState
    data class Ready(val runtime: RavenRuntime) : RavenRuntimeState
}
