/*
 * Thrown as an IllegalStateException when a different backend session is already installed.
 */
package com.taltavex.core.network

class RegistrationSessionConflictException :
    IllegalStateException("A different backend session is already installed")
