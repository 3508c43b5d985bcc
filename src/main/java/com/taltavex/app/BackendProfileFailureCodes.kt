/*
 * Maps each backend profile binding failure to a string code: one mapping for registration, one
 * for runtime. The when expressions have no else branch, so they compile only while these three
 * subtypes cover every BackendProfileBindingException, and adding a subtype forces both mappings
 * to be updated.
 */
package com.taltavex.app

import com.taltavex.core.network.BackendProfileBindingException
import com.taltavex.core.network.BackendProfileBindingUnknownException
import com.taltavex.core.network.BackendProfileConflictException
import com.taltavex.core.network.BackendProfileCredentialsMissingException

internal fun backendProfileRegistrationFailureCode(failure: BackendProfileBindingException): String =
    when (failure) {
        is BackendProfileConflictException -> "ACCOUNT_ALREADY_CONFIGURED"
        is BackendProfileCredentialsMissingException -> "LOCAL_PROFILE_CREDENTIALS_MISSING"
        is BackendProfileBindingUnknownException -> "LOCAL_PROFILE_BINDING_UNKNOWN"
    }

/**
 * Runtime codes differ from the registration codes above for the same failure type.
 */
internal fun backendProfileRuntimeFailureCode(failure: BackendProfileBindingException): String =
    when (failure) {
        is BackendProfileConflictException -> "RAVEN-PROFILE-CONFLICT"
        is BackendProfileCredentialsMissingException -> "RAVEN-PROFILE-CREDENTIALS"
        is BackendProfileBindingUnknownException -> "RAVEN-PROFILE-UNKNOWN"
    }
