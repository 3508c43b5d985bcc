package com.taltavex.app

import com.taltavex.core.calls.LoadedCallPreparation

// Leaves a conference in progress; otherwise tells the preparation its platform is gone.
internal suspend fun <T> leaveOrReportPlatformLost(
    owner: RavenCallRuntimeOwner,
    preparation: LoadedCallPreparation<T>,
) {
    if (!owner.closed.get()) {
        val conference = owner.conference
        // A null conference counts as not in progress, so the preparation is told instead.
        if (conference?.inProgress == true) conference.leave()
        else preparation.platformLost()
    }
}
