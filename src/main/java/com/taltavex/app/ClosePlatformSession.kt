/*
 * Closes a platform session by suspending until its close call returns.
 */
package com.taltavex.app

private suspend fun closePlatformSession(session: RavenCallPlatformSession) = session.close()
