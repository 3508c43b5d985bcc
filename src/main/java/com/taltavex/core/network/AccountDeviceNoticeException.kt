/*
 * Carries a string error code, also used as the exception message.
 */
package com.taltavex.core.network

class AccountDeviceNoticeException(val code: String) : IllegalStateException(code)
