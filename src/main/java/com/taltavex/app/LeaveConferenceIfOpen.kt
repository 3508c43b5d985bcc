/*
 * Leaves the owner's conference, if there is one, unless the owner is already closed.
 */
package com.taltavex.app

private suspend fun leaveConferenceIfOpen(owner: RavenCallRuntimeOwner) {
    if (!owner.closed.get()) owner.conference?.leave()
}
