/*
 * Signals, as a fixed-message IllegalStateException, that a device-binding key already exists.
 */
package com.taltavex.core.identity

class DeviceBindingKeyAlreadyExistsException : IllegalStateException("RAVEN device-binding key already exists")
