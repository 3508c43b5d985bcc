/*
 * Suspends while the given enrollment actions run enroll, and hands back their client result
 * unchanged.
 */
package com.taltavex.app

import com.taltavex.core.network.DeviceEnrollmentActions
import com.taltavex.core.network.DeviceEnrollmentClientResult

internal suspend fun RavenRuntime.enroll(actions: DeviceEnrollmentActions): DeviceEnrollmentClientResult =
    actions.enroll()
