package com.taltavex.app

import com.taltavex.core.network.BackendProfileBindingException

/**
 * The code a failed runtime is published with. Construction cleanup wraps the primary failure,
 * which is looked at through the wrapper.
 */
internal fun runtimeFailureCode(error: Exception): String =
    when (val failure = if (error is RuntimeConstructionCleanupDiagnostic) error.cause ?: error else error) {
        is BackendProfileBindingException -> backendProfileRuntimeFailureCode(failure)
        else -> "RAVEN-RUNTIME-UNAVAILABLE"
    }
