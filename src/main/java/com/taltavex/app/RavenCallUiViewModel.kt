/*
 * Holds a CallUiOperationOwner built from the flow of runtime ports, so it survives configuration
 * changes, and closes that owner when the ViewModel is cleared.
 */
package com.taltavex.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.StateFlow

internal class RavenCallUiViewModel(
    runtimePorts: StateFlow<CallUiRuntimePort?>
) : ViewModel() {

    internal val operations = CallUiOperationOwner(runtimePorts)

    override fun onCleared() {
        operations.close()
        super.onCleared()
    }

    class Factory(
        private val ports: StateFlow<CallUiRuntimePort?>
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any other requested class fails with IllegalArgumentException, which keeps the
            // unchecked cast below sound.
            require(modelClass == RavenCallUiViewModel::class.java)
            return RavenCallUiViewModel(ports) as T
        }
    }
}
