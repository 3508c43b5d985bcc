/*
 * IllegalStateException thrown when a call invitation's provenance differs.
 */
package com.taltavex.core.calls

class CallInvitationConflictException : IllegalStateException("Call invitation provenance differs")
