package com.taltavex.core.network

/**
 * Signals that a bound profile exists but its credentials must be restored.
 */
class BackendProfileCredentialsMissingException : BackendProfileBindingException("The bound local profile requires its credentials to be restored")
