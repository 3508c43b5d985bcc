/*
 * Combines end-to-end media control and key installation in one runtime type.
 */
package com.taltavex.core.calls

interface CallMediaSecurityRuntime : CallMediaE2eeController, CallMediaKeyInstaller
