package com.taltavex.app

import com.taltavex.core.navigation.RavenRoute
import kotlinx.coroutines.delay

/**
 * After the splash delay, routes to Home for a validated profile, to Welcome when no identity is
 * saved, and to Activate when a runtime is ready without a validated profile. Stays put while the
 * runtime is still loading.
 */
internal suspend fun navigateFromSplash(
    runtimeState: androidx.compose.runtime.State<RavenRuntimeState>,
    hasSavedIdentity: Boolean,
    nav: androidx.navigation.NavHostController
) {
    delay(1300)
    // Still loading: return without navigating.
    if (runtimeState.value is RavenRuntimeState.Loading) return
    val target = when {
        (runtimeState.value as? RavenRuntimeState.Ready)?.runtime?.validatedProfileAccountId != null -> RavenRoute.Home.route
        !hasSavedIdentity -> RavenRoute.Welcome.route
        (runtimeState.value as? RavenRuntimeState.Ready)?.runtime != null -> RavenRoute.Activate.route
        else -> RavenRoute.Home.route
    }
    // Splash is popped inclusively so Back cannot return to it.
    nav.navigate(target) { popUpTo(RavenRoute.Splash.route) { inclusive = true } }
}
