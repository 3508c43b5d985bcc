/*
 * Declares navigation as two calls: move to a RavenRoute, or go back.
 */
package com.taltavex.core.navigation

interface RavenNavigator {
    fun navigate(route: RavenRoute)
    fun back()
}
