/*
 * Illegal-state error reporting that the local authorization authority changed.
 */
package com.taltavex.core.network

internal class BackendAuthorizationLeaseStaleException :
    IllegalStateException("Local authorization authority changed")
