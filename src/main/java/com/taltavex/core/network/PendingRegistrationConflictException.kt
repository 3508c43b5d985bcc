/*
 * Thrown by prepare when the pending attempt's endpoint, account or display name differs.
 */
package com.taltavex.core.network

class PendingRegistrationConflictException :
    IllegalStateException("An unfinished registration has a different payload")
