/*
 * Pairs each screen object with a fixed route string; being sealed, a when over RavenRoute can
 * list every case, and each data object is a singleton printed by its name.
 */
package com.taltavex.core.navigation

sealed class RavenRoute(val route: String) {
    data object Splash : RavenRoute("splash")
    data object Home : RavenRoute("home")
    data object Welcome : RavenRoute("welcome")
    data object Activate : RavenRoute("activate")
    data object CreateIdentity : RavenRoute("create_identity")
    /**
     * Unlike an argument pattern, this route is one fixed literal path.
     */
    data object Chat : RavenRoute("chat/demo")

    // ===== Onboarding / account linking =====
    data object ExistingAccount : RavenRoute("connect_existing_account")
    data object DeviceLink : RavenRoute("device_link")
    data object HistoryTransfer : RavenRoute("history_transfer")

    // ===== Privacy & security =====
    data object PeerSecurity : RavenRoute("peer_security")
    data object SecurityCenter : RavenRoute("security_center")
    data object Privacy : RavenRoute("privacy")
}
